package com.gallerel.repository.rest;

import com.gallerel.repository.rest.resource.Resource;
import com.gallerel.soa.repository.SOARepository;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.abdera.protocol.server.RequestContext;

/**
 * Each setter returns a RESTContext, so calls can be chained on one expression.
 */
public interface RESTContext {
	
	/**
	 * Key name for the security context; code that stores it and code that reads it must use this
	 * same string.
	 */
	public static final String SECURITY_CONTEXT = "securityctx";

	public RESTContext setRequest(RequestContext req);
	
	/**
	 * Returns the Atom slug for this request
	 */
	public String getSlug();

	public RESTContext setSlug(String slug);

	/**
	 * Returns the request attribute with the given key
	 */
	public Object getRequestAttribute(String key);

	/**
	 * Obtain the content type of the request, as a string.  This
	 * may return null if no content type in present
	 */
	public String getContentType();
	
	public RESTContext setContentType(String mimeType);

	/**
	 * Returns the text content sent by the client
	 * @throws IOException 
	 */
	public InputStream getInputStream() throws IOException;
	
	public RESTContext setInputStream(InputStream is);
	

	/**
	 * Returns a list of the {@link Resource}s sent by the client, as a
	 * list. If the request does not contain any resources, this method
	 * will return an empty list.
	 */
	public List<Resource> getResourceList();
	
	public RESTContext setResourceList(List<Resource> l);

	/**
	 * Convenience method to extract a single resource from the request.
	 * This method is equivalent to {@link #getResourceList()}, except it 
	 * will only return a single instance.
	 * If the request content does not contain a resource, this method 
	 * will return null. If it contains two or more resources, this
	 * method will return the first.
	 */
	public Resource getResource();
	
	/**
	 * How this relates to getResourceList() is not fixed by this interface.
	 */
	public RESTContext setResource(Resource r);
	
	/**
	 * Returns the base URI for this service
	 */
	public String getBaseUri();
	
	/**
	 * Returns the collection name
	 */
	public String getCollection();
	
	public RESTContext setCollection(String collection);
	
	/**
	 * Returns an object encapsulating the query parameters
	 */
	public RESTQuery getRestQuery();
	
	public RESTContext setRestQuery(RESTQuery query);
	
	/**
	 * Returns the name of the collection, as indicated by the query
	 * parameters sent by the client.
	 */
	public String getCollectionTitle();
	
	public RESTContext setCollectionTitle(String collectionTitle);
		
	/**
	 * Gets the repository instance 
	 */
	public SOARepository getRepo();
	
	public RESTContext setRepo(SOARepository repo);

	/**
	 * Returns true if the current request is to edit the resource.
	 */
	public boolean isEditable();

	/**
	 * Sets the flag read back by isEditable().
	 */
	public RESTContext setEditable(boolean b);
}
