/*
 * Binds NotificationRecipients to its EClass, fetched from the notification package singleton each
 * time an instance is built; its feature storage comes from ModelObjectImpl.
 */
package com.gallerel.soa.model.notification.impl;

import com.gallerel.soa.model.impl.ModelObjectImpl;
import com.gallerel.soa.model.notification.NotificationPackage;
import com.gallerel.soa.model.notification.NotificationRecipients;

/**
 * A {@link NotificationRecipients} whose features are stored by {@link ModelObjectImpl}.
 */
public class NotificationRecipientsImpl extends ModelObjectImpl implements NotificationRecipients {

    public NotificationRecipientsImpl() {
        super(NotificationPackage.eINSTANCE.getNotificationRecipients());
    }
}
