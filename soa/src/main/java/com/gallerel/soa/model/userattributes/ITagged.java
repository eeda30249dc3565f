/*
 * Lets any tagged model object read its tags list by feature name through Features, with an
 * unchecked cast.
 */
package com.gallerel.soa.model.userattributes;

import com.gallerel.soa.model.util.Features;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

/**
 * An object that can be tagged.
 */
public interface ITagged extends EObject {

    default EList<UserAttributeDefinition> getTags() {
        return Features.get(this, "tags");
    }
}
