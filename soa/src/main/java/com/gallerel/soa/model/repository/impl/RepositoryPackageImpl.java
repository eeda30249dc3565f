/*
 * Implements the repository package by name lookup. The constructor hands the name, namespace URI
 * and a new RepositoryFactoryImpl to ModelPackageImpl; class getters find an EClass by name, data
 * type getters use EPackage.getEClassifier, and feature getters find a feature by owning class and
 * feature name, cast to the expected kind.
 */
package com.gallerel.soa.model.repository.impl;

import com.gallerel.soa.model.impl.ModelPackageImpl;
import com.gallerel.soa.model.repository.RepositoryPackage;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EReference;

/**
 * The EPackage "repository"; its classes are built by {@link com.gallerel.soa.model.impl.SOAModel}.
 */
public class RepositoryPackageImpl extends ModelPackageImpl implements RepositoryPackage {

    public RepositoryPackageImpl() {
        super(eNAME, eNS_URI, new RepositoryFactoryImpl());
    }

    public EClass getIPersistableObject() {
        return findClass("IPersistableObject");
    }

    public EClass getIRepositoryObject() {
        return findClass("IRepositoryObject");
    }

    public EClass getIVersionedObject() {
        return findClass("IVersionedObject");
    }

    public EClass getVersion() {
        return findClass("Version");
    }

    public EClass getProperty() {
        return findClass("Property");
    }

    public EClass getAuditEvent() {
        return findClass("AuditEvent");
    }

    /**
     * EPackage.getEClassifier returns null for an unknown name, and the cast passes null through,
     * so this yields null rather than failing.
     */
    public EDataType getTimestamp() {
        return (EDataType) getEClassifier("Timestamp");
    }

    public EDataType getURI() {
        return (EDataType) getEClassifier("URI");
    }

    /**
     * The cast assumes guid is an attribute; a feature of another kind would throw
     * ClassCastException, and the same holds for each cast below.
     */
    public EAttribute getIPersistableObject_Guid() {
        return (EAttribute) findFeature("IPersistableObject", "guid");
    }

    public EAttribute getIPersistableObject_Timestamp() {
        return (EAttribute) findFeature("IPersistableObject", "timestamp");
    }

    public EAttribute getIPersistableObject_Internal() {
        return (EAttribute) findFeature("IPersistableObject", "internal");
    }

    public EAttribute getIPersistableObject_Modifiable() {
        return (EAttribute) findFeature("IPersistableObject", "modifiable");
    }

    public EAttribute getIPersistableObject_GenerationNumber() {
        return (EAttribute) findFeature("IPersistableObject", "generationNumber");
    }

    public EAttribute getIPersistableObject_CreatedBy() {
        return (EAttribute) findFeature("IPersistableObject", "createdBy");
    }

    public EAttribute getIPersistableObject_LastEditedBy() {
        return (EAttribute) findFeature("IPersistableObject", "lastEditedBy");
    }

    public EAttribute getIRepositoryObject_Name() {
        return (EAttribute) findFeature("IRepositoryObject", "name");
    }

    /**
     * Cast to EReference, unlike the attributes above, because version points to a Version object.
     */
    public EReference getIVersionedObject_Version() {
        return (EReference) findFeature("IVersionedObject", "version");
    }
}
