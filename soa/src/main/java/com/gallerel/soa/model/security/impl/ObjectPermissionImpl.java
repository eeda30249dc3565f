package com.gallerel.soa.model.security.impl;

import com.gallerel.soa.model.impl.ModelObjectImpl;
import com.gallerel.soa.model.security.ObjectPermission;
import com.gallerel.soa.model.security.SecurityPackage;

/**
 * A {@link ObjectPermission} whose features are stored by {@link ModelObjectImpl}.
 */
public class ObjectPermissionImpl extends ModelObjectImpl implements ObjectPermission {

    /**
     * Passes the ObjectPermission EClass, which must hold the six user and role lists.
     */
    public ObjectPermissionImpl() {
        super(SecurityPackage.eINSTANCE.getObjectPermission());
    }
}
