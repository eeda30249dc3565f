package com.gallerel.soa.model.impl;

import com.gallerel.soa.model.ArtifactType;
import com.gallerel.soa.model.SOA_NetworkPackage;

/**
 * A {@link ArtifactType} whose features are stored by {@link ModelObjectImpl}.
 */
public class ArtifactTypeImpl extends ModelObjectImpl implements ArtifactType {

    /**
     * ModelFactoryImpl.create finds this class by name from ArtifactType and calls this
     * constructor.
     */
    public ArtifactTypeImpl() {
        super(SOA_NetworkPackage.eINSTANCE.getArtifactType());
    }
}
