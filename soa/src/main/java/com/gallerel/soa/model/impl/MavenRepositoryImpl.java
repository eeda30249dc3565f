package com.gallerel.soa.model.impl;

import com.gallerel.soa.model.MavenRepository;
import com.gallerel.soa.model.SOA_NetworkPackage;

/**
 * A {@link MavenRepository} whose features are stored by {@link ModelObjectImpl}.
 */
public class MavenRepositoryImpl extends ModelObjectImpl implements MavenRepository {

    /**
     * ModelFactoryImpl.create finds this class by name from MavenRepository.
     */
    public MavenRepositoryImpl() {
        super(SOA_NetworkPackage.eINSTANCE.getMavenRepository());
    }
}
