package com.gallerel.soa.model.repository.impl;

import com.gallerel.soa.model.impl.ModelObjectImpl;
import com.gallerel.soa.model.repository.RepositoryPackage;
import com.gallerel.soa.model.repository.Version;

/**
 * A {@link Version} whose features are stored by {@link ModelObjectImpl}.
 */
public class VersionImpl extends ModelObjectImpl implements Version {

    /**
     * Passes the Version EClass, which must hold the major, minor, micro, nano and qualifier
     * features.
     */
    public VersionImpl() {
        super(RepositoryPackage.eINSTANCE.getVersion());
    }
}
