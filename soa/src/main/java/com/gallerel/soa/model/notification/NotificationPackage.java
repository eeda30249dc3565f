/*
 * Names the "notification" EPackage and gives typed access to its recipient, definition and scheme
 * EClasses; the shared instance is the one held by SOAModel.
 */
package com.gallerel.soa.model.notification;

import com.gallerel.soa.model.impl.SOAModel;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;

/**
 * The EPackage "notification": e-mail notification schemes.
 */
public interface NotificationPackage extends EPackage {

    String eNAME = "notification";

    String eNS_URI = "http://www.gallerel.com/soa/notification";

    /**
     * Copied from SOAModel when this interface is initialized, so later changes to that field are
     * not seen here.
     */
    NotificationPackage eINSTANCE = SOAModel.NOTIFICATION;

    EClass getCustomRecipient();

    EClass getNotificationRecipients();

    EClass getNotificationDefinition();

    EClass getNotificationScheme();
}
