package com.gallerel.soa.model.security.impl;

import com.gallerel.soa.model.impl.ModelObjectImpl;
import com.gallerel.soa.model.security.Role;
import com.gallerel.soa.model.security.SecurityPackage;

/**
 * A {@link Role} whose features are stored by {@link ModelObjectImpl}.
 */
public class RoleImpl extends ModelObjectImpl implements Role {

    /**
     * Passes the Role EClass, whose four area lists Role's accessors read by name.
     */
    public RoleImpl() {
        super(SecurityPackage.eINSTANCE.getRole());
    }
}
