/*
 * Declares the lookups an implementation supplies: collection descriptors and feature handlers
 * keyed by EMF classes and feature types, a query executor per collection, and the repository
 * itself. It also exposes name-based checks for whether a feature is excluded, hidden, read-only
 * or referenceable.
 */
package com.gallerel.repository.rest.rt.server;

import com.gallerel.repository.rest.RESTException;
import com.gallerel.repository.rest.rt.repo.CollectionDescriptor;
import com.gallerel.repository.rest.rt.repo.EFeatureHandler;
import com.gallerel.repository.rest.rt.repo.RESTQueryExecutor;
import com.gallerel.soa.repository.SOARepository;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;

/**
 * A data provider.
 */
public interface RESTProvider {

    /**
     * Keyed by EMF class, whereas RESTAdapter.getDescriptor takes a collection name.
     */
    public CollectionDescriptor getDescriptor(EClass eclass) throws RESTException;

    public EFeatureHandler getEFeatureHandler(String featureType);

    public RESTQueryExecutor getQueryExecutor(String collection) throws RESTException;

    public SOARepository getRepository();

    public String getXsdType(EAttribute attribute) throws RESTException;

    public boolean isFeatureExcluded(String name);

    public boolean isHidden(String name);

    public boolean isReadonly(String name);

    public boolean isReferenceable(String name);

    public void internalError(String msg) throws RESTException;

    public EClass getEClass(String name);

    public  String getCollectionHref(String collection);

}
