package com.gallerel.repository.rest.resource;

/**
 * Interface representing an attribute. It contains
 * a text value (may be null), name, and type. It can optionally
 * be labeled hidden.
 *
 */
public interface Attribute extends Base {
	/** Checks hidden attribute */
	boolean isHidden();
	
	/** Sets hidden attribute */
	Attribute setHidden(boolean b);
	
	/** Gets if this attribute is read-only */
	boolean isReadonly();
	
	/** Sets if this attribute is read-only */
	Attribute setReadonly(boolean b);
	
	/** 
	 * Allows attribute to return a non-String data type for
	 * JSON. JSON uses literals that are not encoded as strings.
	 * Numbers and Booleans may directly be returned here.
	 */ 
	public Object getObject();
	
	/**
	 * Allows the attribute to hold the value as something other
	 * than String. This is used when generating JSON.
	 * 
	 * @param obj the value object
	 * @return the attribute for method stringing
	 */
	public Attribute setObject(Object obj);
}
