package com.gallerel.soa.model.repository;

import org.eclipse.emf.ecore.EFactory;

/**
 * Creates the objects of the EPackage "repository".
 */
public interface RepositoryFactory extends EFactory {

    /**
     * Read from the package's factory, so RepositoryPackageImpl must be created with a
     * RepositoryFactoryImpl for this cast to hold.
     */
    RepositoryFactory eINSTANCE = (RepositoryFactory) RepositoryPackage.eINSTANCE.getEFactoryInstance();

    Version createVersion();

    AuditEvent createAuditEvent();
}
