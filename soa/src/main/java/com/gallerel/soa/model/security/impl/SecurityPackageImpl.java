/*
 * Gives typed access to the security package's classes and features by looking each one up through
 * the inherited findClass and findFeature, passing the class and feature names as strings. Those
 * names must match the ones the model defines, since a mismatch is not caught at compile time. The
 * constructor hands the superclass this package's name, namespace URI and a new
 * SecurityFactoryImpl.
 */
package com.gallerel.soa.model.security.impl;

import com.gallerel.soa.model.impl.ModelPackageImpl;
import com.gallerel.soa.model.security.SecurityPackage;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EReference;

/**
 * The EPackage "security"; its classes are built by {@link com.gallerel.soa.model.impl.SOAModel}.
 */
public class SecurityPackageImpl extends ModelPackageImpl implements SecurityPackage {

    public SecurityPackageImpl() {
        super(eNAME, eNS_URI, new SecurityFactoryImpl());
    }

    public EClass getSecurityArea() {
        return findClass("SecurityArea");
    }

    public EClass getRole() {
        return findClass("Role");
    }

    public EClass getUser() {
        return findClass("User");
    }

    public EClass getObjectPermission() {
        return findClass("ObjectPermission");
    }

    public EClass getIProtectedRepositoryObject() {
        return findClass("IProtectedRepositoryObject");
    }

    /**
     * The cast throws ClassCastException if the model defines userid as a reference; the getters
     * below cast the same way.
     */
    public EAttribute getUser_Userid() {
        return (EAttribute) findFeature("User", "userid");
    }

    public EAttribute getUser_Password() {
        return (EAttribute) findFeature("User", "password");
    }

    public EReference getIProtectedRepositoryObject_ObjectControl() {
        return (EReference) findFeature("IProtectedRepositoryObject", "objectControl");
    }

    public EReference getIProtectedRepositoryObject_SecurityAreas() {
        return (EReference) findFeature("IProtectedRepositoryObject", "securityAreas");
    }
}
