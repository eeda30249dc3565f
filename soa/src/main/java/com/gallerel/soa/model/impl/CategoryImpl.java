package com.gallerel.soa.model.impl;

import com.gallerel.soa.model.Category;
import com.gallerel.soa.model.SOA_NetworkPackage;

/**
 * A {@link Category} whose features are stored by {@link ModelObjectImpl}.
 */
public class CategoryImpl extends ModelObjectImpl implements Category {

    /**
     * ModelFactoryImpl.create finds this class by name from Category.
     */
    public CategoryImpl() {
        super(SOA_NetworkPackage.eINSTANCE.getCategory());
    }
}
