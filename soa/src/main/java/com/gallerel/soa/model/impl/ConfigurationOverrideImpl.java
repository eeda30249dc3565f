package com.gallerel.soa.model.impl;

import com.gallerel.soa.model.ConfigurationOverride;
import com.gallerel.soa.model.SOA_NetworkPackage;

/**
 * A {@link ConfigurationOverride} whose features are stored by {@link ModelObjectImpl}.
 */
public class ConfigurationOverrideImpl extends ModelObjectImpl implements ConfigurationOverride {

    /**
     * ModelFactoryImpl.create finds this class by name from ConfigurationOverride and calls this
     * constructor.
     */
    public ConfigurationOverrideImpl() {
        super(SOA_NetworkPackage.eINSTANCE.getConfigurationOverride());
    }
}
