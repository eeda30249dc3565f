package com.gallerel.repository.rest.resource;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * Represents a resource in the Repository that has attributes
 * and references to other resources.
 * 
 */
public interface Resource extends Base {
	// XML definitions
	String PROTOTYPE_RESOURCE_ID = "prototype";
	/**
	 * All the QNames below share this namespace. Changing it renames every element, so documents
	 * written with the old value no longer match these names.
	 */
	String NAMESPACE = "http://schemas.gallerel.com/repository/2008/02/resource";
	/**
	 * These constants are built once, when the interface loads. QName equality compares the
	 * namespace URI and local part but ignores the prefix, so any prefix bound to NAMESPACE
	 * matches.
	 */
	QName RESOURCE_QNAME = new QName(NAMESPACE, "resource");
	QName ATTRIBUTE_QNAME = new QName(NAMESPACE, "attribute");
	QName REFERENCE_QNAME = new QName(NAMESPACE, "reference");
	QName VERSION_QNAME = new QName(NAMESPACE, "version");
	QName HREF_QNAME = new QName(NAMESPACE, "href");
	QName NAME_QNAME = new QName(NAMESPACE, "name");
	
	/** Gets the ID of this resource */
	String getId();
	
	/** Sets the ID of this resource */
	Resource setId(String id);
	
	/** Gets the collection name of this resource */
	String getCollection();
	
	/** Sets the collection name of this resource */
	Resource setCollection(String collName);

	/** Gets all attributes */
	List<Attribute> getAllAttributes();
	
	/** Gets all attributes given a name */
	List<Attribute> getAttributes(String name);
	
	/** Gets the first attribute */
	Attribute getFirstAttribute(String name);
	
	/** Adds a single attribute node */
	Attribute addAttribute(String name);
	
	/** Adds an attribute object and returns it, used for chaining */
	Attribute addAttribute(Attribute att);

	/** Gets all references */
	List<Reference> getAllReferences();
	
	/** Gets all references given a name */
	List<Reference> getReferences(String name);
	
	/** Gets the first reference */
	Reference getFirstReference(String name);
	
	/** Adds a single reference node */
	Reference addReference(String name);
	
	/** Adds a reference object and returns it, used for chaining */
	Reference addReference(Reference ref);
	
	/** Returns a list of subresources */
	List<Resource> getResources();
	
	/** Adds resource to list */
	void addResource(Resource resource);
	
	/** 
	 * Gets a property associated with the resource. Note
	 * that this method is not thread safe.
	 * 
	 * @param prop the property name
	 * @return property object
	 */
	Object getProperty(String prop);
	
	/**
	 * Sets a property associated with the resource. Note
	 * that this method is not thread safe.
	 * 
	 * @param prop the property name
	 * @param val the property value
	 * @return the resource for method chaining
	 */
	Resource setProperty(String prop, Object val);
	
	/** Is editing allowed for this resource? */
	boolean isEditable();
	
	/** Set if editing allowed for this resource */
	void setEditable(boolean editable);

	/** Is deleting for this resource allowed? */
	boolean isDeletable();
	
	/** Set if delete allowed for this resource */
	void setDeletable(boolean deletable);
	
	/** If this resource represents a prototype or template object */
	boolean isPrototype();

	/**
	 * Resource is a prototype and will not actually be created. The editable and deletable
	 * flags become irrelevant at this point, and no links will be generated. Calling
	 * isPrototype() will return true.
	 */
	void markAsPrototype();
}
