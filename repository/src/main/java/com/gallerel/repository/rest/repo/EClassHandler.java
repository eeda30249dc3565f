package com.gallerel.repository.rest.repo;

import com.gallerel.repository.rest.RESTContext;
import com.gallerel.repository.rest.RESTException;
import com.gallerel.repository.rest.resource.Resource;

import java.util.Collection;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EFactory;
import org.eclipse.emf.ecore.EObject;

/**
 * Interface for a class that handles process interactions between
 * the REST service and an EClass. Represents a class that handles
 * singletons and collections in the Repository. It is possible to
 * register a handler for a single EClass or its subclasses.
 * 
 */
public interface EClassHandler {
	/**
	 * Gets supported content types in order of preference.
	 * The preferred return MIME type will be compared to
	 * this list. The first matching entry will be used
	 * for marshalling purposes.
	 *  
	 * @return list of supported MIME types, in order of preference
	 */
	String[] getAccepts();
	
	/**
	 * Adds a dataValue to a resource. This would typically be an EAttribute
	 * with a simple datatype (int, Dimension, String, etc.)
	 * 
	 * @param context contains all server tier objects needed to perform a get resource
	 * @param obj the resource's backing object
	 * @param res the resource to add data to
	 * @throws RESTException if an exception occurs during reading 
	 */
	void addObjectToResource(RESTContext context, EObject obj, Resource res) throws RESTException;
	
	/**
	 * Updates a resource with changes that have been
	 * made to its backing object. Typically this involves assigning EAttributes.
	 * 
	 * @param context contains all server tier objects needed to perform a put resource
	 * @param obj the resource's backing object
	 * @param res the modified resource
	 * @throws RESTException if an exception occurs during writing 
	 */
	void getObjectChanges(RESTContext context, EObject obj, Resource res) throws RESTException;
	
	
	/**
	 * Creates objects that represent the contents of a single table row,
	 * or an XML file, or a directory listing in the file system. The created
	 * objects should be members inside a registered EClass. Typically, the
	 * EClass should be congruent with this handler's object. The data used to
	 * initialize the new objects is contained in col.
	 *   
	 * @param context the REST request context
	 * @param factory the factory used to create instances of eClass
	 * @param eClass the class to create
	 * @param col the input resources
	 * @param update if it already exists, replace the existing object?
	 * @return a Collection of <? extends EObjects> that were successfully created, or null to abort writing
	 * @throws RESTException if an exception occurs during resource creation 
	 */
	Collection<? extends EObject> createObjects(RESTContext context, EFactory factory, EClass eClass, Collection<Resource> col, boolean update) throws RESTException;

	/**
	 * Creates a singleton object that represents a single table row,
	 * or an XML file, or a resource in the file system. The created
	 * object should be congruent with this handler's object. The data 
	 * used to initialize the new object is contained in the res param.
	 *   
	 * @param context the REST request context
	 * @param factory the factory used to create instances of eClass
	 * @param eClass the class to create
	 * @param id the ID of the object
	 * @param res the input resource
	 * @param update if it already exists, replace the existing object?
	 * @return a single <? extends EObjects> that was successfully created, or null to abort writing
	 * @throws RESTException if an exception occurs during resource creation 
	 */
	EObject createObject(RESTContext context, EFactory factory, EClass eClass, String id, Resource res, boolean update) throws RESTException;

	/**
	 * Creates a new object via a Media MIME type. Typically, application/*
	 * and image/* media types would be used to create an object.
	 *   
	 * @param context the REST request context
	 * @param fact the factory used to create instances of eClass
	 * @param eClass the class to create
	 * @return a single <? extends EObject> that was successfully created, or null to abort writing
	 * @throws RESTException if an exception occurs during resource creation
	 */
	EObject createObjectWithMedia(RESTContext context, EFactory fact, EClass eClass) throws RESTException;

	
	/**
	 * Deletes the data associated with this backing object.
	 * This could involve the removal of a row in a RDBMS
	 * or a file on the file system. 
	 * 
	 * @param context the REST request context
	 * @param o the data
	 * @throws RESTException if an exception occurs during deletion 
	 */
	void deleteObject(RESTContext context, EObject o) throws RESTException;

	
	
	/**
	 * Called during a 'getMedia' request. The handler should write
	 * the data found in the object to the response.
	 * 
	 * @param context the REST request context
	 * @param o the data
	 * @throws RESTException if an exception occurs while reading the media 
	 */
	void getMedia(RESTContext context, EObject o) throws RESTException;
	
	
	/**
	 * Called during a 'putMedia' request. The handler should write
	 * the input found in context back to the associated object o.
	 * Returns an EObject that holds data for that media type.
	 * 
	 * @param context the REST request context
	 * @param o the data
	 * @return the updated EObject
	 * @throws RESTException if an exception occurs while updating the media 
	 */
	EObject updateMedia(RESTContext context, EObject o) throws RESTException;

	
	
	/** Gets the collection of contained data */
	EList getContainedObjects(RESTContext context, EObject obj, String name) throws RESTException;
	
	/** Gets the contained class */
	EClass getContainedClass(RESTContext context, EObject obj, String name) throws RESTException;
	
	/** Creates a contained object */
	EObject createContainedObject(RESTContext context, EObject obj, String name) throws RESTException;
}
