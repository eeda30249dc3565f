/*
 * Implements the scheduling package by name lookup over the classes SOAModel builds; unlike the
 * notification and repository packages, it hands ModelPackageImpl a plain ModelFactoryImpl rather
 * than a package-specific factory.
 */
package com.gallerel.soa.model.scheduling.impl;

import com.gallerel.soa.model.impl.ModelFactoryImpl;
import com.gallerel.soa.model.impl.ModelPackageImpl;
import com.gallerel.soa.model.scheduling.SchedulingPackage;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;

/**
 * The EPackage "scheduling"; its classes are built by {@link com.gallerel.soa.model.impl.SOAModel}.
 */
public class SchedulingPackageImpl extends ModelPackageImpl implements SchedulingPackage {

    public SchedulingPackageImpl() {
        super(eNAME, eNS_URI, new ModelFactoryImpl());
    }

    public EClass getScheduledTask() {
        return findClass("ScheduledTask");
    }

    /**
     * Throws ClassCastException if the password feature is not an attribute.
     */
    public EAttribute getScheduledTask_Password() {
        return (EAttribute) findFeature("ScheduledTask", "password");
    }
}
