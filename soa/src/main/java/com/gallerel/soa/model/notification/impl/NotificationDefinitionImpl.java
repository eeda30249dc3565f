/*
 * Binds NotificationDefinition to its EClass and evaluates its stored OCL rule text against an
 * event through RuleEvaluator.
 */
package com.gallerel.soa.model.notification.impl;

import com.gallerel.soa.model.events.DataChangeEvent;
import com.gallerel.soa.model.impl.ModelObjectImpl;
import com.gallerel.soa.model.notification.NotificationDefinition;
import com.gallerel.soa.model.notification.NotificationPackage;

/**
 * A {@link NotificationDefinition} whose features are stored by {@link ModelObjectImpl}.
 */
public class NotificationDefinitionImpl extends ModelObjectImpl implements NotificationDefinition {

    public NotificationDefinitionImpl() {
        super(NotificationPackage.eINSTANCE.getNotificationDefinition());
    }

    /**
     * True only when the rule parses in the context of the event's EClass and yields Boolean TRUE;
     * a parse error is logged and gives false, and parsed rules are cached per class and rule
     * text.
     */
    public boolean evaluate(DataChangeEvent event) {
        return RuleEvaluator.evaluate(getRule(), event);
    }
}
