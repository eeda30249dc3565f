/*
 * Names the EPackage "model" and its namespace URI. It gives getters for the package's classes,
 * its IndexStates enum and the active reference of deployment profiles.
 */
package com.gallerel.soa.model;

import com.gallerel.soa.model.impl.SOAModel;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;

/**
 * The EPackage "model": the SOA network: artifacts, applications, repositories, profiles.
 */
public interface SOA_NetworkPackage extends EPackage {

    String eNAME = "model";

    String eNS_URI = "http://www.gallerel.com/soa/model";

    /**
     * Takes whatever SOAModel.MODEL holds when this interface is first initialised.
     * SOA_NetworkFactory.eINSTANCE in turn reads its factory from this value, so SOAModel must be
     * built before either is used.
     */
    SOA_NetworkPackage eINSTANCE = SOAModel.MODEL;

    EClass getArtifactType();

    EClass getApplicationType();

    EClass getArtifactRepository();

    EClass getMavenRepository();

    EClass getArtifact();

    EClass getApplication();

    EClass getFolder();

    EClass getCategory();

    EClass getContainer();

    EClass getConfigurationOverride();

    EClass getVersionedProfile();

    EClass getDeploymentProfile();

    EClass getStoredQuery();

    EClass getInstalledArtifact();

    EClass getInstalledApplication();

    EEnum getIndexStates();

    EReference getDeploymentProfile_Active();
}
