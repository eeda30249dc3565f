package com.gallerel.soa.model.scheduling.impl;

import com.gallerel.soa.model.impl.ModelObjectImpl;
import com.gallerel.soa.model.scheduling.ScheduledTask;
import com.gallerel.soa.model.scheduling.SchedulingPackage;

/**
 * A {@link ScheduledTask} whose features are stored by {@link ModelObjectImpl}.
 */
public class ScheduledTaskImpl extends ModelObjectImpl implements ScheduledTask {

    /**
     * The EClass passed decides which features the accessors of ScheduledTask find.
     */
    public ScheduledTaskImpl() {
        super(SchedulingPackage.eINSTANCE.getScheduledTask());
    }
}
