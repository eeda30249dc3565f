package com.gallerel.soa.model.userattributes.impl;

import com.gallerel.soa.model.impl.ModelObjectImpl;
import com.gallerel.soa.model.userattributes.TagDictionary;
import com.gallerel.soa.model.userattributes.UserAttributesPackage;

/**
 * A {@link TagDictionary} whose features are stored by {@link ModelObjectImpl}.
 */
public class TagDictionaryImpl extends ModelObjectImpl implements TagDictionary {

    /**
     * The EClass passed must hold the attributeDefs feature that TagDictionary reads by name.
     */
    public TagDictionaryImpl() {
        super(UserAttributesPackage.eINSTANCE.getTagDictionary());
    }
}
