package com.gallerel.soa.model.repository.impl;

import com.gallerel.soa.model.impl.ModelObjectImpl;
import com.gallerel.soa.model.repository.Property;
import com.gallerel.soa.model.repository.RepositoryPackage;

/**
 * A {@link Property} whose features are stored by {@link ModelObjectImpl}.
 */
public class PropertyImpl extends ModelObjectImpl implements Property {

    /**
     * The EClass passed decides which features Property's accessors find, so it must be the
     * Property class.
     */
    public PropertyImpl() {
        super(RepositoryPackage.eINSTANCE.getProperty());
    }
}
