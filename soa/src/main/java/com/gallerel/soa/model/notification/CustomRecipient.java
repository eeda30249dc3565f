package com.gallerel.soa.model.notification;

import com.gallerel.soa.model.events.DataChangeEvent;
import com.gallerel.soa.model.security.User;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

/**
 * Recipients that are computed from an event.
 */
public interface CustomRecipient extends EObject {

    /**
     * @return the users to tell of the event
     */
    EList<User> getUsers(DataChangeEvent event);
}
