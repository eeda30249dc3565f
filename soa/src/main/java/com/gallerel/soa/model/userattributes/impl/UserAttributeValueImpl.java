package com.gallerel.soa.model.userattributes.impl;

import com.gallerel.soa.model.impl.ModelObjectImpl;
import com.gallerel.soa.model.userattributes.UserAttributeValue;
import com.gallerel.soa.model.userattributes.UserAttributesPackage;

/**
 * A {@link UserAttributeValue} whose features are stored by {@link ModelObjectImpl}.
 */
public class UserAttributeValueImpl extends ModelObjectImpl implements UserAttributeValue {

    public UserAttributeValueImpl() {
        // The EClass passed must hold the value feature; its name is also the prefix of guids from
        // EMFUtil.newGuid.
        super(UserAttributesPackage.eINSTANCE.getUserAttributeValue());
    }
}
