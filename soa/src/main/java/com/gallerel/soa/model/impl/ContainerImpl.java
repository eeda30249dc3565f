package com.gallerel.soa.model.impl;

import com.gallerel.soa.model.Container;
import com.gallerel.soa.model.SOA_NetworkPackage;

/**
 * A {@link Container} whose features are stored by {@link ModelObjectImpl}.
 */
public class ContainerImpl extends ModelObjectImpl implements Container {

    /**
     * ModelFactoryImpl.create finds this class by name from Container.
     */
    public ContainerImpl() {
        super(SOA_NetworkPackage.eINSTANCE.getContainer());
    }
}
