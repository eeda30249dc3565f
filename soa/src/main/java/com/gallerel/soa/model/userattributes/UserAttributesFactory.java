/*
 * Declares creation of definitions and dictionaries; eINSTANCE is the package's factory cast to
 * this interface, so the package initialises first.
 */
package com.gallerel.soa.model.userattributes;

import org.eclipse.emf.ecore.EFactory;

/**
 * Creates the objects of the EPackage "userattributes".
 */
public interface UserAttributesFactory extends EFactory {

    UserAttributesFactory eINSTANCE = (UserAttributesFactory) UserAttributesPackage.eINSTANCE.getEFactoryInstance();

    UserAttributeDefinition createUserAttributeDefinition();

    TagDictionary createTagDictionary();
}
