/*
 * Adds a name to stored objects, read and written through the "name" feature; IPersistableObject
 * supplies the rest.
 */
package com.gallerel.soa.model.repository;

import com.gallerel.soa.model.util.Features;

/**
 * A stored object with a name.
 */
public interface IRepositoryObject extends IPersistableObject {

    default String getName() {
        return Features.get(this, "name");
    }

    default void setName(String value) {
        Features.set(this, "name", value);
    }
}
