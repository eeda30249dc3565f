/*
 * Declares the repository operations that Atom requests are mapped to: listing collections and
 * their accepted media types, and reading, creating, updating and deleting entries and media.
 * Entries are addressed by collection name and id. The void methods return nothing, so each passes
 * its result back through the RESTContext argument it receives. getDescriptor is the exception and
 * returns a CollectionDescriptor.
 */
package com.gallerel.repository.rest.rt.server;

import com.gallerel.repository.rest.RESTContext;
import com.gallerel.repository.rest.RESTException;
import com.gallerel.repository.rest.RESTQuery;
import com.gallerel.repository.rest.rt.repo.CollectionDescriptor;

import java.util.List;

/**
 * Interface for internal adaptor classes that implement a repository
 * REST operation.
 */
public interface RESTAdapter {

    /**
     * Names of the collections served. RepositoryProvider walks this list to log them and to build
     * the service workspace.
     */
    public List<String> getCollections();

    public String[] getCollectionAccepts(String collection) throws RESTException;

    public void getCollection(RESTContext context, String collection, RESTQuery q) throws RESTException;

    /**
     * Addresses the collection/id;subcollection path form that RepositoryProvider's target
     * resolver recognises.
     */
    public void getSubCollection(RESTContext context, String collection, String id,
                                 String subcollection) throws RESTException;

    public void getResource(RESTContext context, String collection, String id) throws RESTException;

    public void updateResource(RESTContext context, String collection, String id) throws RESTException;

    public void createResource(RESTContext context, String collection) throws RESTException;

    /**
     * Plural counterpart of createResource; both take only the context and the collection name.
     */
    public void createResources(RESTContext context, String collection) throws RESTException;

    public void createSubcollectionResource(RESTContext context, String collection, String id,
                                              String subcollection) throws RESTException;

    public void createMediaResource(RESTContext context, String collection) throws RESTException;

    public void getMediaResource(RESTContext context, String collection, String id) throws RESTException;

    public void updateMediaResource(RESTContext context, String collection, String id) throws RESTException;

    public void deleteResource(RESTContext context, String collection, String id) throws RESTException;

    /**
     * Get the descriptor object for a collection.
     *
     * @param collection Name of the collection.
     * @return The descriptor object.
     * @throws RESTException
     */
    public CollectionDescriptor getDescriptor(String collection) throws RESTException;

}
