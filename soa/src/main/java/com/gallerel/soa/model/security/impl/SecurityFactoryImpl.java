/*
 * Creates the security model's objects: each create method returns a new instance. The instances
 * whose constructors are shown bind themselves to their EClass in SecurityPackage.eINSTANCE, so
 * that package is initialised by the first create call.
 */
package com.gallerel.soa.model.security.impl;

import com.gallerel.soa.model.impl.ModelFactoryImpl;
import com.gallerel.soa.model.security.ObjectPermission;
import com.gallerel.soa.model.security.Role;
import com.gallerel.soa.model.security.SecurityArea;
import com.gallerel.soa.model.security.SecurityFactory;
import com.gallerel.soa.model.security.User;

/**
 * The factory of the EPackage "security".
 */
public class SecurityFactoryImpl extends ModelFactoryImpl implements SecurityFactory {

    public User createUser() {
        return new UserImpl();
    }

    public Role createRole() {
        return new RoleImpl();
    }

    public SecurityArea createSecurityArea() {
        return new SecurityAreaImpl();
    }

    public ObjectPermission createObjectPermission() {
        return new ObjectPermissionImpl();
    }
}
