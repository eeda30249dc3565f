package com.gallerel.soa.model.security.impl;

import com.gallerel.soa.model.impl.ModelObjectImpl;
import com.gallerel.soa.model.security.SecurityPackage;
import com.gallerel.soa.model.security.User;

/**
 * A {@link User} whose features are stored by {@link ModelObjectImpl}.
 */
public class UserImpl extends ModelObjectImpl implements User {

    /**
     * Passes the User EClass, which must hold userid, password, email and roles.
     */
    public UserImpl() {
        super(SecurityPackage.eINSTANCE.getUser());
    }
}
