/*
 * Each new definition binds itself, through the superclass constructor, to the
 * UserAttributeDefinition EClass of UserAttributesPackage.eINSTANCE, so creating the first one
 * initialises that package interface and its eINSTANCE.
 */
package com.gallerel.soa.model.userattributes.impl;

import com.gallerel.soa.model.impl.ModelObjectImpl;
import com.gallerel.soa.model.userattributes.UserAttributeDefinition;
import com.gallerel.soa.model.userattributes.UserAttributesPackage;

/**
 * A {@link UserAttributeDefinition} whose features are stored by {@link ModelObjectImpl}.
 */
public class UserAttributeDefinitionImpl extends ModelObjectImpl implements UserAttributeDefinition {

    public UserAttributeDefinitionImpl() {
        super(UserAttributesPackage.eINSTANCE.getUserAttributeDefinition());
    }
}
