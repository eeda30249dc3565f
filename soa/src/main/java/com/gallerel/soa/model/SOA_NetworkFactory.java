/*
 * Creates artifacts, Maven repositories and versioned profiles of the model package.
 */
package com.gallerel.soa.model;

import org.eclipse.emf.ecore.EFactory;

/**
 * Creates the objects of the EPackage "model".
 */
public interface SOA_NetworkFactory extends EFactory {

    /**
     * Casts the model package's factory, which must implement this interface.
     */
    SOA_NetworkFactory eINSTANCE = (SOA_NetworkFactory) SOA_NetworkPackage.eINSTANCE.getEFactoryInstance();

    Artifact createArtifact();

    MavenRepository createMavenRepository();

    VersionedProfile createVersionedProfile();
}
