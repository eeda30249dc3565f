/*
 * Declares how notification definitions and recipient sets are created, through one shared factory
 * instance.
 */
package com.gallerel.soa.model.notification;

import org.eclipse.emf.ecore.EFactory;

/**
 * Creates the objects of the EPackage "notification".
 */
public interface NotificationFactory extends EFactory {

    /**
     * Taken from the package singleton on first use; if that package's factory were of another
     * type, this cast would throw ClassCastException.
     */
    NotificationFactory eINSTANCE = (NotificationFactory) NotificationPackage.eINSTANCE.getEFactoryInstance();

    NotificationDefinition createNotificationDefinition();

    NotificationRecipients createNotificationRecipients();
}
