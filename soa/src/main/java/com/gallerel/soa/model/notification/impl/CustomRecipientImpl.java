/*
 * Gives CustomRecipient its EClass from the notification package and a default user computation
 * that yields no users for any event.
 */
package com.gallerel.soa.model.notification.impl;

import com.gallerel.soa.model.events.DataChangeEvent;
import com.gallerel.soa.model.impl.ModelObjectImpl;
import com.gallerel.soa.model.notification.CustomRecipient;
import com.gallerel.soa.model.notification.NotificationPackage;
import com.gallerel.soa.model.security.User;

import org.eclipse.emf.common.util.ECollections;
import org.eclipse.emf.common.util.EList;

/**
 * A {@link CustomRecipient} whose features are stored by {@link ModelObjectImpl}.
 */
public class CustomRecipientImpl extends ModelObjectImpl implements CustomRecipient {

    public CustomRecipientImpl() {
        super(NotificationPackage.eINSTANCE.getCustomRecipient());
    }

    /**
     * The event is ignored, so null is accepted; ECollections.emptyEList is unmodifiable, so
     * callers must copy it before adding users.
     */
    public EList<User> getUsers(DataChangeEvent event) {
        return ECollections.emptyEList();
    }
}
