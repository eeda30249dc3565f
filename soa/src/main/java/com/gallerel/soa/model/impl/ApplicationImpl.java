package com.gallerel.soa.model.impl;

import com.gallerel.soa.model.Application;
import com.gallerel.soa.model.SOA_NetworkPackage;

/**
 * A {@link Application} whose features are stored by {@link ModelObjectImpl}.
 */
public class ApplicationImpl extends ModelObjectImpl implements Application {

    /**
     * ModelFactoryImpl.create finds this class by name from Application and calls this
     * constructor.
     */
    public ApplicationImpl() {
        super(SOA_NetworkPackage.eINSTANCE.getApplication());
    }
}
