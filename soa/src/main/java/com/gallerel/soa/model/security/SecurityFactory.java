/*
 * Declares creation of users, roles, security areas and object permissions through one shared
 * factory taken from the package.
 */
package com.gallerel.soa.model.security;

import org.eclipse.emf.ecore.EFactory;

/**
 * Creates the objects of the EPackage "security".
 */
public interface SecurityFactory extends EFactory {

    SecurityFactory eINSTANCE = (SecurityFactory) SecurityPackage.eINSTANCE.getEFactoryInstance();

    User createUser();

    Role createRole();

    SecurityArea createSecurityArea();

    ObjectPermission createObjectPermission();
}
