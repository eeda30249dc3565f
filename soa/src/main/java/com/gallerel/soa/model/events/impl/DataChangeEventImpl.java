package com.gallerel.soa.model.events.impl;

import com.gallerel.soa.model.events.DataChangeEvent;
import com.gallerel.soa.model.events.EventsPackage;
import com.gallerel.soa.model.impl.ModelObjectImpl;

/**
 * A {@link DataChangeEvent} whose features are stored by {@link ModelObjectImpl}.
 */
public class DataChangeEventImpl extends ModelObjectImpl implements DataChangeEvent {

    /**
     * Public and without arguments, so that ModelFactoryImpl.create can build this class
     * reflectively from DataChangeEvent.
     */
    public DataChangeEventImpl() {
        super(EventsPackage.eINSTANCE.getDataChangeEvent());
    }
}
