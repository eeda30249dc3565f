/*
 * Lets an object carry a Version, held in the "version" feature, which RepositoryPackageImpl looks
 * up as a reference.
 */
package com.gallerel.soa.model.repository;

import com.gallerel.soa.model.util.Features;

import org.eclipse.emf.ecore.EObject;

/**
 * An object that carries a version.
 */
public interface IVersionedObject extends EObject {

    default Version getVersion() {
        return Features.get(this, "version");
    }

    default void setVersion(Version value) {
        Features.set(this, "version", value);
    }
}
