package com.gallerel.soa.model.impl;

import com.gallerel.soa.model.InstalledArtifact;
import com.gallerel.soa.model.SOA_NetworkPackage;

/**
 * A {@link InstalledArtifact} whose features are stored by {@link ModelObjectImpl}.
 */
public class InstalledArtifactImpl extends ModelObjectImpl implements InstalledArtifact {

    /**
     * ModelFactoryImpl.create finds this class by name from InstalledArtifact and calls this
     * constructor.
     */
    public InstalledArtifactImpl() {
        super(SOA_NetworkPackage.eINSTANCE.getInstalledArtifact());
    }
}
