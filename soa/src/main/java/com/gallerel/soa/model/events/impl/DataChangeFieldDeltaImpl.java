package com.gallerel.soa.model.events.impl;

import com.gallerel.soa.model.events.DataChangeFieldDelta;
import com.gallerel.soa.model.events.EventsPackage;
import com.gallerel.soa.model.impl.ModelObjectImpl;

/**
 * A {@link DataChangeFieldDelta} whose features are stored by {@link ModelObjectImpl}.
 */
public class DataChangeFieldDeltaImpl extends ModelObjectImpl implements DataChangeFieldDelta {

    /**
     * Public and without arguments, so that ModelFactoryImpl.create can build this class
     * reflectively from DataChangeFieldDelta.
     */
    public DataChangeFieldDeltaImpl() {
        super(EventsPackage.eINSTANCE.getDataChangeFieldDelta());
    }
}
