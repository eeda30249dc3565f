package com.gallerel.repository.rest.osgi;

import com.gallerel.repository.rest.repo.EClassHandler;

import org.eclipse.emf.ecore.EClass;

/**
 * Interface defining the properties of an OSGi REST Collection
 * object. These objects can be registered in the OSGi environment
 * to expose a collection of an EClass together with its handler.
 * 
 */
public interface RESTCollectionService {
    String getName();

    EClass getEClass();

    EClassHandler getHandler();

    /**
     * Declares whether subtypes of getEClass() are part of this collection along with the EClass
     * itself.
     */
    boolean includeSubclasses();
}
