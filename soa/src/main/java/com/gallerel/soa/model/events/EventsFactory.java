package com.gallerel.soa.model.events;

import org.eclipse.emf.ecore.EFactory;

/**
 * Creates the objects of the EPackage "events".
 */
public interface EventsFactory extends EFactory {

    /**
     * The cast holds because EventsPackageImpl is built with an EventsFactoryImpl.
     */
    EventsFactory eINSTANCE = (EventsFactory) EventsPackage.eINSTANCE.getEFactoryInstance();

    DataChangeEvent createDataChangeEvent();

    DataChangeFieldDelta createDataChangeFieldDelta();
}
