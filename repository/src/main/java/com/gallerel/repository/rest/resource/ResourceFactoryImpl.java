/*
 * Creates the concrete resource classes through their protected constructors. Attributes and
 * references made here have no parent.
 */
package com.gallerel.repository.rest.resource;

/**
 * Creates Resource objects.
 * 
 */
public class ResourceFactoryImpl implements ResourceFactory {

	public Attribute createAttribute(String name) {
		return new AttributeImpl(name);
	}

	public Reference createReference(String name) {
		return new ReferenceImpl(name);
	}

	/**
	 * Collection and ID stay null here.
	 */
	public Resource createResource(String name) {
		return new ResourceImpl(name);
	}

	public Resource createResource(String name, String collectionName, String id) {
		return new ResourceImpl(name, collectionName, id);
	}

}
