package com.gallerel.repository.rest.resource;

/**
 * Interface representing a reference. It contains
 * a name, min and max cardinalities, and a URI
 * indicating the resource the reference points to.
 * There can be multiple entries, in which case this is
 * an n-element reference.
 * 
 * Contains a read-only flag to indicate the reference
 * must not be changed.
 * 
 */
public interface Reference extends Base {
	/** Gets the href for this reference */
	String getHref();
	
	/** Sets the href for this reference */
	Reference setHref(String href);
	
	/** Gets the collection href for this reference */
	String getCollectionHref();
	
	/** Sets the collection href for this reference */
	Reference setCollectionHref(String collHref);
	
	/** Gets number of entries */
	int getSize();
	
	/** Sets the number of entries */
	Reference setSize(int s);

	/** Is this a read-only reference? */
	boolean isReadonly();

	/** Sets the read-only status of the reference */
	Reference setReadonly(boolean b);
}
