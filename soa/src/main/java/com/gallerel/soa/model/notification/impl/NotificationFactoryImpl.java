/*
 * Creates notification objects; each call returns a fresh instance whose constructor looks up its
 * EClass in NotificationPackage.eINSTANCE.
 */
package com.gallerel.soa.model.notification.impl;

import com.gallerel.soa.model.impl.ModelFactoryImpl;
import com.gallerel.soa.model.notification.NotificationDefinition;
import com.gallerel.soa.model.notification.NotificationFactory;
import com.gallerel.soa.model.notification.NotificationRecipients;

/**
 * The factory of the EPackage "notification".
 */
public class NotificationFactoryImpl extends ModelFactoryImpl implements NotificationFactory {

    public NotificationDefinition createNotificationDefinition() {
        return new NotificationDefinitionImpl();
    }

    public NotificationRecipients createNotificationRecipients() {
        return new NotificationRecipientsImpl();
    }
}
