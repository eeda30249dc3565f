/*
 * Gives any EObject an owner, subscribers and comments, each read by feature name through
 * Features. Only the owner has a setter.
 */
package com.gallerel.soa.model.collaboration;

import com.gallerel.soa.model.security.User;
import com.gallerel.soa.model.util.Features;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

/**
 * An object with an owner, subscribers and comments.
 */
public interface ICollaboration extends EObject {

    default User getOwner() {
        return Features.get(this, "owner");
    }

    default void setOwner(User value) {
        Features.set(this, "owner", value);
    }

    default EList<User> getSubscribers() {
        return Features.get(this, "subscribers");
    }

    /**
     * The same feature is exposed as the reference
     * CollaborationPackage.getICollaboration_Comments.
     */
    default EList<Comment> getComments() {
        return Features.get(this, "comments");
    }
}
