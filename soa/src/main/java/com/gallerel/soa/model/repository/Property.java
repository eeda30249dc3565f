/*
 * A named, stored string: the name comes from IRepositoryObject and the value from the "value"
 * feature.
 */
package com.gallerel.soa.model.repository;

import com.gallerel.soa.model.util.Features;

/**
 * A named string value.
 */
public interface Property extends IRepositoryObject {

    default String getValue() {
        return Features.get(this, "value");
    }

    default void setValue(String value) {
        Features.set(this, "value", value);
    }
}
