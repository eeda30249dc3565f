package com.gallerel.soa.repository;

import java.io.IOException;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;

import com.gallerel.soa.resourceset.QueryResourceSet;

/**
 * The transactional repository of the FUSE Depot: the model objects
 * kept in the database, read and written in transactions.
 */
public interface SOARepository {

    /**
     * @return the resource set holding the repository's objects
     */
    QueryResourceSet getResourceSet() throws IOException;

    /**
     * @return the registry of all the model's classes
     */
    ModelRegistry getModelRegistry();

    /**
     * Finds an object by its proxy URI (see {@link EMFUtil#getProxyURI(org.eclipse.emf.ecore.EClass, String)}).
     *
     * @return the object, or null when there is none
     */
    EObject getEObject(URI uri, boolean loadOnDemand);

    /**
     * Adds a new root object to the repository, giving it a guid and a timestamp.
     */
    void persist(EObject eobject) throws IOException;

    /**
     * Holds the shared read lock until endRead, which must come once for each startRead, on the
     * same thread.
     */
    void startRead(TransactionData transData);

    /**
     * Releases the read lock; success does not change what happens.
     */
    void endRead(boolean success);

    /**
     * Holds the repository alone and records every change until endWrite, called on the same
     * thread.
     */
    void startWrite(TransactionData transData);

    /**
     * Ends a write transaction: commits its changes when passed, undoes them otherwise.
     */
    void endWrite(boolean passed);
}
