/*
 * Holds four switches that decide what createEntry puts in an entry, all on by default. Each
 * setter returns this, so calls chain, as in new
 * AtomEntryOptions().includeXhtml(false).includeSummary(false).
 */
package com.gallerel.repository.rest.atom;

public class AtomEntryOptions {

	private boolean includeResource = true;
	private boolean includeXhtml = true;
	private boolean includeSummary = true;
	private boolean includeRelatedLinks = true;
	
	public boolean includeResource() {
		return includeResource;
	}

	public AtomEntryOptions includeResource(boolean b) {
		includeResource = b;
		return this;
	}

	public boolean includeXhtml() {
		return includeXhtml;
	}

	public AtomEntryOptions includeXhtml(boolean b) {
		includeXhtml = b;
		return this;
	}
	
	public boolean includeSummary() {
		return includeSummary;
	}

	public AtomEntryOptions includeSummary(boolean b) {
		includeSummary = b;
		return this;
	}


	
	public boolean includeRelatedLinks() {
		return includeRelatedLinks;
	}

	public AtomEntryOptions includeRelatedLinks(boolean b) {
		includeRelatedLinks = b;
		return this;
	}
	
	
	/**
	 * Reports each flag as yes or no, for example "resource: yes, Xhtml: no, rel-links: yes,
	 * summary: yes".
	 */
	@Override
	public String toString() {
		return "resource: " + (includeResource() ? "yes" : "no") +
		       ", Xhtml: " + (includeXhtml() ? "yes" : "no") +
		       ", rel-links: " + (includeRelatedLinks() ? "yes" : "no") +
		       ", summary: " + (includeSummary() ? "yes" : "no");
	}

}
