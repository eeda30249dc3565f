package com.gallerel.repository.rest.resource;

/**
 * Every setter returns the Base it was called on, so calls can be chained.
 */
public interface Base {
	/** Gets the name of this XML entity */
	String getName();
	
	/** Sets the name of this XML entity */
	Base setName(String name);
	
	/** Gets the base URL to insert before resource path */
	String getBaseUri();
	
	/** Sets the base URL to insert before resource path */
	Base setBaseUri(String base);
	
	/** Gets the XSD type */
	String getType();
	
	/** Sets the type */
	Base setType(String type);
	
	/** Gets the fully qualified name of the EClass */
	String getEClass();
	
	/** Sets the fully qualified name of the EClass */
	Base setEClass(String eClass);
	
	/** Gets the min cardinality */
	int getMin();
	
	/** Sets the min cardinality */
	Base setMin(int min);
	
	/** Gets the max cardinality */
	int getMax();
	
	/** Sets the max cardinality */
	Base setMax(int max);
	
	/** Gets the text value */
	String getText();
	
	/** Sets the text value */
	Base setText(String text);
	
	/** Get the parent of this Base object */
	Base getParent();
	
	/** Sets the parent of this Base object */
	Base setParent(Base parent);
}
