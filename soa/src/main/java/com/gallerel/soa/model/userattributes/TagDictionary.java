/*
 * Repository object whose attributeDefs feature is read by name through Features and cast
 * unchecked to a definition list.
 */
package com.gallerel.soa.model.userattributes;

import com.gallerel.soa.model.repository.IRepositoryObject;
import com.gallerel.soa.model.util.Features;

import org.eclipse.emf.common.util.EList;

/**
 * A named set of tags.
 */
public interface TagDictionary extends IRepositoryObject {

    default EList<UserAttributeDefinition> getAttributeDefs() {
        return Features.get(this, "attributeDefs");
    }
}
