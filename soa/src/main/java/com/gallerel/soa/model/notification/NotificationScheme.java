/*
 * Holds the e-mail subject prefix and the ordered notification definitions of one scheme, each
 * read and written by feature name through Features.
 */
package com.gallerel.soa.model.notification;

import com.gallerel.soa.model.util.Features;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

/**
 * The notification definitions and e-mail settings.
 */
public interface NotificationScheme extends EObject {

    default String getEmailSubjectPrefix() {
        return Features.get(this, "emailSubjectPrefix");
    }

    default void setEmailSubjectPrefix(String value) {
        Features.set(this, "emailSubjectPrefix", value);
    }

    /**
     * This list feature has a getter but no setter.
     */
    default EList<NotificationDefinition> getNotificationDefinitions() {
        return Features.get(this, "notificationDefinitions");
    }
}
