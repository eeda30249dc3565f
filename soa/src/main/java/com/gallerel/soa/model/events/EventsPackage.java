/*
 * Names the EPackage "events" with getters for its two event classes and the DataChangeKind enum.
 * The shared instance is SOAModel.EVENTS, and EventsFactory.eINSTANCE takes its factory from it.
 */
package com.gallerel.soa.model.events;

import com.gallerel.soa.model.impl.SOAModel;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EPackage;

/**
 * The EPackage "events": data change events.
 */
public interface EventsPackage extends EPackage {

    String eNAME = "events";

    String eNS_URI = "http://www.gallerel.com/soa/events";

    EventsPackage eINSTANCE = SOAModel.EVENTS;

    EClass getDataChangeEvent();

    EClass getDataChangeFieldDelta();

    EEnum getDataChangeKind();
}
