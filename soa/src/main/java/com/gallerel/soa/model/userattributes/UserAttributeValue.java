/*
 * Persistable object holding one string value, read and written by feature name through Features;
 * a non-string stored value fails with ClassCastException.
 */
package com.gallerel.soa.model.userattributes;

import com.gallerel.soa.model.repository.IPersistableObject;
import com.gallerel.soa.model.util.Features;

/**
 * The value of a user attribute.
 */
public interface UserAttributeValue extends IPersistableObject {

    default String getValue() {
        return Features.get(this, "value");
    }

    default void setValue(String value) {
        Features.set(this, "value", value);
    }
}
