/*
 * Names the "scheduling" EPackage and gives typed access to the ScheduledTask class and its
 * password attribute; the instance is the one SOAModel holds.
 */
package com.gallerel.soa.model.scheduling;

import com.gallerel.soa.model.impl.SOAModel;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;

/**
 * The EPackage "scheduling": scheduled tasks.
 */
public interface SchedulingPackage extends EPackage {

    String eNAME = "scheduling";

    String eNS_URI = "http://www.gallerel.com/soa/scheduling";

    SchedulingPackage eINSTANCE = SOAModel.SCHEDULING;

    EClass getScheduledTask();

    EAttribute getScheduledTask_Password();
}
