/*
 * Registers the userattributes package under its name and namespace URI with a new
 * UserAttributesFactoryImpl, and answers each class getter by looking the class up by name through
 * findClass. The names passed must match the classes the model defines, since a mismatch is not
 * caught at compile time.
 */
package com.gallerel.soa.model.userattributes.impl;

import com.gallerel.soa.model.impl.ModelPackageImpl;
import com.gallerel.soa.model.userattributes.UserAttributesPackage;

import org.eclipse.emf.ecore.EClass;

/**
 * The EPackage "userattributes"; its classes are built by {@link com.gallerel.soa.model.impl.SOAModel}.
 */
public class UserAttributesPackageImpl extends ModelPackageImpl implements UserAttributesPackage {

    public UserAttributesPackageImpl() {
        super(eNAME, eNS_URI, new UserAttributesFactoryImpl());
    }

    public EClass getUserAttributeDefinition() {
        return findClass("UserAttributeDefinition");
    }

    public EClass getTagDictionary() {
        return findClass("TagDictionary");
    }

    public EClass getUserAttributeValue() {
        return findClass("UserAttributeValue");
    }

    public EClass getITagged() {
        return findClass("ITagged");
    }
}
