/*
 * Implements the events package by name lookup through the inherited findClass and getEClassifier.
 * It passes its own EventsFactoryImpl as the factory.
 */
package com.gallerel.soa.model.events.impl;

import com.gallerel.soa.model.events.EventsPackage;
import com.gallerel.soa.model.impl.ModelPackageImpl;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EEnum;

/**
 * The EPackage "events"; its classes are built by {@link com.gallerel.soa.model.impl.SOAModel}.
 */
public class EventsPackageImpl extends ModelPackageImpl implements EventsPackage {

    public EventsPackageImpl() {
        super(eNAME, eNS_URI, new EventsFactoryImpl());
    }

    public EClass getDataChangeEvent() {
        return findClass("DataChangeEvent");
    }

    public EClass getDataChangeFieldDelta() {
        return findClass("DataChangeFieldDelta");
    }

    public EEnum getDataChangeKind() {
        // The enum is fetched with getEClassifier and cast, because findClass is used here only
        // for classes. A classifier that is not an EEnum fails the cast.
        return (EEnum) getEClassifier("DataChangeKind");
    }
}
