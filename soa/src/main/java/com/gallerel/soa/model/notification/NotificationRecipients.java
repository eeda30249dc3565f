/*
 * Holds who receives a matched notification: a flag for the subscribers and a list of computed
 * recipients, each read and written by feature name through Features.
 */
package com.gallerel.soa.model.notification;

import com.gallerel.soa.model.util.Features;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

/**
 * Who is told when a notification definition matches.
 */
public interface NotificationRecipients extends EObject {

    /**
     * The stored value is unboxed to boolean, so the feature must never hold null when this is
     * read.
     */
    default boolean isNotifySubscribers() {
        return Features.get(this, "notifySubscribers");
    }

    default void setNotifySubscribers(boolean value) {
        Features.set(this, "notifySubscribers", value);
    }

    default EList<CustomRecipient> getCustomRecipients() {
        return Features.get(this, "customRecipients");
    }
}
