/*
 * Creates event objects by plain construction. Each new object takes its EClass from
 * EventsPackage.eINSTANCE in its constructor, so that package must be available first.
 */
package com.gallerel.soa.model.events.impl;

import com.gallerel.soa.model.events.DataChangeEvent;
import com.gallerel.soa.model.events.DataChangeFieldDelta;
import com.gallerel.soa.model.events.EventsFactory;
import com.gallerel.soa.model.impl.ModelFactoryImpl;

/**
 * The factory of the EPackage "events".
 */
public class EventsFactoryImpl extends ModelFactoryImpl implements EventsFactory {

    public DataChangeEvent createDataChangeEvent() {
        return new DataChangeEventImpl();
    }

    public DataChangeFieldDelta createDataChangeFieldDelta() {
        return new DataChangeFieldDeltaImpl();
    }
}
