package com.gallerel.soa.model.impl;

import com.gallerel.soa.model.SOA_NetworkPackage;
import com.gallerel.soa.model.StoredQuery;

/**
 * A {@link StoredQuery} whose features are stored by {@link ModelObjectImpl}.
 */
public class StoredQueryImpl extends ModelObjectImpl implements StoredQuery {

    public StoredQueryImpl() {
        // Takes its EClass from the package singleton, which must already exist.
        super(SOA_NetworkPackage.eINSTANCE.getStoredQuery());
    }
}
