package com.gallerel.soa.model.notification;

import com.gallerel.soa.model.events.DataChangeEvent;
import com.gallerel.soa.model.util.Features;

import org.eclipse.emf.ecore.EObject;

/**
 * A notification: an OCL rule over a DataChangeEvent and its recipients.
 */
public interface NotificationDefinition extends EObject {

    default String getName() {
        return Features.get(this, "name");
    }

    default void setName(String value) {
        Features.set(this, "name", value);
    }

    /**
     * The feature is named "rule" here, so renaming it in the EClass means changing this string
     * and the setter's.
     */
    default String getRule() {
        return Features.get(this, "rule");
    }

    default void setRule(String value) {
        Features.set(this, "rule", value);
    }

    default NotificationRecipients getRecipients() {
        return Features.get(this, "recipients");
    }

    default void setRecipients(NotificationRecipients value) {
        Features.set(this, "recipients", value);
    }

    /**
     * @return whether the rule holds for the event
     */
    boolean evaluate(DataChangeEvent event);
}
