package com.gallerel.soa.model.impl;

import com.gallerel.soa.model.DeploymentProfile;
import com.gallerel.soa.model.SOA_NetworkPackage;

/**
 * A {@link DeploymentProfile} whose features are stored by {@link ModelObjectImpl}.
 */
public class DeploymentProfileImpl extends ModelObjectImpl implements DeploymentProfile {

    /**
     * ModelFactoryImpl.create finds this class by name from DeploymentProfile and calls this
     * constructor.
     */
    public DeploymentProfileImpl() {
        super(SOA_NetworkPackage.eINSTANCE.getDeploymentProfile());
    }
}
