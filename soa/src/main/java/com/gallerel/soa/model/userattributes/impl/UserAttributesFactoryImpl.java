/*
 * Implements the userattributes factory with plain constructor calls: each create method returns a
 * new, unattached instance that its own constructor binds to its EClass. UserAttributesPackageImpl
 * passes this factory to its superclass.
 */
package com.gallerel.soa.model.userattributes.impl;

import com.gallerel.soa.model.impl.ModelFactoryImpl;
import com.gallerel.soa.model.userattributes.TagDictionary;
import com.gallerel.soa.model.userattributes.UserAttributeDefinition;
import com.gallerel.soa.model.userattributes.UserAttributesFactory;

/**
 * The factory of the EPackage "userattributes".
 */
public class UserAttributesFactoryImpl extends ModelFactoryImpl implements UserAttributesFactory {

    public UserAttributeDefinition createUserAttributeDefinition() {
        return new UserAttributeDefinitionImpl();
    }

    public TagDictionary createTagDictionary() {
        return new TagDictionaryImpl();
    }
}
