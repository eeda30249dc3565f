/*
 * Lists, per operation, the users and the roles allowed to read, update or delete one object; each
 * of the six lists is read through Features and has no setter.
 */
package com.gallerel.soa.model.security;

import com.gallerel.soa.model.repository.IPersistableObject;
import com.gallerel.soa.model.util.Features;

import org.eclipse.emf.common.util.EList;

/**
 * The users and roles that may read, update and delete one object.
 */
public interface ObjectPermission extends IPersistableObject {

    default EList<User> getUsersRead() {
        return Features.get(this, "usersRead");
    }

    default EList<User> getUsersUpdate() {
        return Features.get(this, "usersUpdate");
    }

    default EList<User> getUsersDelete() {
        return Features.get(this, "usersDelete");
    }

    /**
     * Role lists hold Role objects; a user's own roles are reached through User.getRoles.
     */
    default EList<Role> getRolesRead() {
        return Features.get(this, "rolesRead");
    }

    default EList<Role> getRolesUpdate() {
        return Features.get(this, "rolesUpdate");
    }

    default EList<Role> getRolesDelete() {
        return Features.get(this, "rolesDelete");
    }
}
