/*
 * Holds a user's login id, password, e-mail and roles, each read and written by feature name
 * through Features; the name and persistence fields come from IRepositoryObject.
 */
package com.gallerel.soa.model.security;

import com.gallerel.soa.model.repository.IRepositoryObject;
import com.gallerel.soa.model.util.Features;

import org.eclipse.emf.common.util.EList;

/**
 * A user of the depot.
 */
public interface User extends IRepositoryObject {

    /**
     * The feature is spelled "userid" in lower case, and the name must match the model exactly.
     */
    default String getUserid() {
        return Features.get(this, "userid");
    }

    default void setUserid(String value) {
        Features.set(this, "userid", value);
    }

    default String getPassword() {
        return Features.get(this, "password");
    }

    default void setPassword(String value) {
        Features.set(this, "password", value);
    }

    default String getEmail() {
        return Features.get(this, "email");
    }

    default void setEmail(String value) {
        Features.set(this, "email", value);
    }

    default EList<Role> getRoles() {
        return Features.get(this, "roles");
    }
}
