package com.gallerel.soa.model.impl;

import com.gallerel.soa.model.ApplicationType;
import com.gallerel.soa.model.SOA_NetworkPackage;

/**
 * A {@link ApplicationType} whose features are stored by {@link ModelObjectImpl}.
 */
public class ApplicationTypeImpl extends ModelObjectImpl implements ApplicationType {

    /**
     * ModelFactoryImpl.create finds this class by name from ApplicationType and calls this
     * constructor.
     */
    public ApplicationTypeImpl() {
        super(SOA_NetworkPackage.eINSTANCE.getApplicationType());
    }
}
