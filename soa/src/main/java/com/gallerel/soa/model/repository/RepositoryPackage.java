/*
 * Names the "repository" EPackage and gives typed access to its EClasses, its Timestamp and URI
 * data types and the persistence features, with the instance held by SOAModel.
 */
package com.gallerel.soa.model.repository;

import com.gallerel.soa.model.impl.SOAModel;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;

/**
 * The EPackage "repository": persistence base classes, versions and properties.
 */
public interface RepositoryPackage extends EPackage {

    String eNAME = "repository";

    String eNS_URI = "http://www.gallerel.com/soa/repository";

    /**
     * Copied from SOAModel when this interface is initialized, and Literals reads it in turn.
     */
    RepositoryPackage eINSTANCE = SOAModel.REPOSITORY;

    EClass getIPersistableObject();

    EClass getIRepositoryObject();

    EClass getIVersionedObject();

    EClass getVersion();

    EClass getProperty();

    EClass getAuditEvent();

    EDataType getTimestamp();

    EDataType getURI();

    EAttribute getIPersistableObject_Guid();

    EAttribute getIPersistableObject_Timestamp();

    EAttribute getIPersistableObject_Internal();

    EAttribute getIPersistableObject_Modifiable();

    EAttribute getIPersistableObject_GenerationNumber();

    EAttribute getIPersistableObject_CreatedBy();

    EAttribute getIPersistableObject_LastEditedBy();

    EAttribute getIRepositoryObject_Name();

    /**
     * Typed as a reference, not an attribute, because Version is itself an EClass.
     */
    EReference getIVersionedObject_Version();

    /**
     * The classes and features of this package as constants.
     */
    interface Literals {
        /**
         * Filled when Literals is first used, by calling the getter on eINSTANCE.
         */
        EAttribute IPERSISTABLE_OBJECT__GUID = eINSTANCE.getIPersistableObject_Guid();
    }
}
