/*
 * Describes a comment as a persistable object with one text feature, read and written by name
 * through Features.
 */
package com.gallerel.soa.model.collaboration;

import com.gallerel.soa.model.repository.IPersistableObject;
import com.gallerel.soa.model.util.Features;

/**
 * A comment on an object.
 */
public interface Comment extends IPersistableObject {

    default String getText() {
        return Features.get(this, "text");
    }

    default void setText(String value) {
        Features.set(this, "text", value);
    }
}
