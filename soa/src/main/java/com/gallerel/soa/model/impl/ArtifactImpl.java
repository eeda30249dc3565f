package com.gallerel.soa.model.impl;

import com.gallerel.soa.model.Artifact;
import com.gallerel.soa.model.SOA_NetworkPackage;

/**
 * A {@link Artifact} whose features are stored by {@link ModelObjectImpl}.
 */
public class ArtifactImpl extends ModelObjectImpl implements Artifact {

    /**
     * ModelFactoryImpl.create finds this class by name from Artifact.
     */
    public ArtifactImpl() {
        super(SOA_NetworkPackage.eINSTANCE.getArtifact());
    }
}
