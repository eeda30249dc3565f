package com.gallerel.soa.model.impl;

import com.gallerel.soa.model.InstalledApplication;
import com.gallerel.soa.model.SOA_NetworkPackage;

/**
 * A {@link InstalledApplication} whose features are stored by {@link ModelObjectImpl}.
 */
public class InstalledApplicationImpl extends ModelObjectImpl implements InstalledApplication {

    /**
     * ModelFactoryImpl.create finds this class by name from InstalledApplication and calls this
     * constructor.
     */
    public InstalledApplicationImpl() {
        super(SOA_NetworkPackage.eINSTANCE.getInstalledApplication());
    }
}
