/*
 * Names the "security" EPackage and gives typed access to users, roles, security areas,
 * permissions and protected objects with their features; the instance is the one held by SOAModel.
 */
package com.gallerel.soa.model.security;

import com.gallerel.soa.model.impl.SOAModel;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;

/**
 * The EPackage "security": users, roles, security areas and permissions.
 */
public interface SecurityPackage extends EPackage {

    String eNAME = "security";

    String eNS_URI = "http://www.gallerel.com/soa/security";

    SecurityPackage eINSTANCE = SOAModel.SECURITY;

    EClass getSecurityArea();

    EClass getRole();

    EClass getUser();

    EClass getObjectPermission();

    EClass getIProtectedRepositoryObject();

    EAttribute getUser_Userid();

    EAttribute getUser_Password();

    EReference getIProtectedRepositoryObject_ObjectControl();

    EReference getIProtectedRepositoryObject_SecurityAreas();

    /**
     * The classes and features of this package as constants.
     */
    interface Literals {
        /**
         * Literals fields are set when Literals is first used, by calling these getters on
         * eINSTANCE, so the package must be built by then.
         */
        EClass USER = eINSTANCE.getUser();
        EAttribute USER__USERID = eINSTANCE.getUser_Userid();
    }
}
