package com.gallerel.repository.notification;

import com.gallerel.soa.model.security.User;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The recipients of one notification: the users collected from the triggered
 * notification definitions, each once.
 */
class NotificationTargets {
    /**
     * LinkedHashSet drops repeated users and keeps first-merge order, so mail goes out in that
     * order.
     */
    private final Set<User> users = new LinkedHashSet<User>();

    /** Adds the given users, skipping those already present. */
    void mergeUsers(Collection<? extends User> more) {
        users.addAll(more);
    }

    boolean isEmpty() {
        return users.isEmpty();
    }

    /**
     * Returns the set itself, not a copy.
     */
    Iterable<User> getUsers() {
        return users;
    }

    /** Plain addresses without a user; no notification definition names any. */
    Iterable<String> getEmailAddresses() {
        return Collections.emptyList();
    }
}
