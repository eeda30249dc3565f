package com.gallerel.soa.model.impl;

import com.gallerel.soa.model.ArtifactRepository;
import com.gallerel.soa.model.SOA_NetworkPackage;

/**
 * A {@link ArtifactRepository} whose features are stored by {@link ModelObjectImpl}.
 */
public class ArtifactRepositoryImpl extends ModelObjectImpl implements ArtifactRepository {

    /**
     * ModelFactoryImpl.create finds this class by name from ArtifactRepository and calls this
     * constructor.
     */
    public ArtifactRepositoryImpl() {
        super(SOA_NetworkPackage.eINSTANCE.getArtifactRepository());
    }
}
