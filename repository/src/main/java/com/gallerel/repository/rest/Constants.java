/*
 * Holds fixed values for the Atom layer: author names, content types, link rel names and a summary
 * length limit; the private constructor stops instantiation.
 */
package com.gallerel.repository.rest;

public final class Constants {
	
	// Feed attributes
	public static final String ATOM_FEED_AUTHOR = "FUSE Depot";
	
	// Entry attributes
	public static final String ATOM_ENTRY_AUTHOR = "FUSE Depot";
	public static final String ATOM_CONTENT_TYPE = "application/atom+xml";
	public static final String ATOM_ENTRY_CONTENT_TYPE = "application/atom+xml; type=entry";
	public static final String ATOM_FEED_CONTENT_TYPE = "application/atom+xml; type=feed";

	/**
	 * Same string as ATOM_ENTRY_CONTENT_TYPE, and findXmlContent compares link types against it by
	 * exact string equality.
	 */
	public static final String RESOURCE_CONTENT_TYPE = ATOM_ENTRY_CONTENT_TYPE;
	public static final String RESOURCE_LINK_REL = "alternate";
	
	// Entry summaries
	public static final int SUMMARY_MAX_LENGTH = 50;
	public static final String REFERENCE_LINK_REL = "related";
	
	public static final String FEED_LINK_REL = "it_feed";

	private Constants() { }

}
