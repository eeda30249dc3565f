package com.gallerel.repository.rest.resource;

/**
 * Interface for creating Resource objects.
 * 
 */
public interface ResourceFactory {
	/**
	 * Creates an empty Resource. If null is specified for
	 * collectionName and id this resource represents this
	 * collection
	 */
	Resource createResource(String name);
	
	/**
	 * Creates a Resource with the associated collection name
	 * and ID
	 */
	Resource createResource(String name, String collectionName, String id);
	
	/** Creates a simple attribute without a resource */
	Attribute createAttribute(String name);
	
	/** Creates a simple reference without a resource */
	Reference createReference(String name);

}
