/*
 * Implements the notification package by name lookup: the constructor passes the name, namespace
 * URI and a new factory to ModelPackageImpl, and each getter finds an EClass by its literal name
 * among those SOAModel builds.
 */
package com.gallerel.soa.model.notification.impl;

import com.gallerel.soa.model.impl.ModelPackageImpl;
import com.gallerel.soa.model.notification.NotificationPackage;

import org.eclipse.emf.ecore.EClass;

/**
 * The EPackage "notification"; its classes are built by {@link com.gallerel.soa.model.impl.SOAModel}.
 */
public class NotificationPackageImpl extends ModelPackageImpl implements NotificationPackage {

    public NotificationPackageImpl() {
        super(eNAME, eNS_URI, new NotificationFactoryImpl());
    }

    /**
     * The string must match the class name in the model exactly, or the class is no longer found
     * by this lookup.
     */
    public EClass getCustomRecipient() {
        return findClass("CustomRecipient");
    }

    public EClass getNotificationRecipients() {
        return findClass("NotificationRecipients");
    }

    public EClass getNotificationDefinition() {
        return findClass("NotificationDefinition");
    }

    public EClass getNotificationScheme() {
        return findClass("NotificationScheme");
    }
}
