package com.gallerel.soa.model.notification.impl;

import com.gallerel.soa.model.impl.ModelObjectImpl;
import com.gallerel.soa.model.notification.NotificationPackage;
import com.gallerel.soa.model.notification.NotificationScheme;

/**
 * A {@link NotificationScheme} whose features are stored by {@link ModelObjectImpl}.
 */
public class NotificationSchemeImpl extends ModelObjectImpl implements NotificationScheme {

    public NotificationSchemeImpl() {
        // Takes its EClass from the package singleton, which must already exist.
        super(NotificationPackage.eINSTANCE.getNotificationScheme());
    }
}
