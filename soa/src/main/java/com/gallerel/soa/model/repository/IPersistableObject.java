/*
 * Gives every stored object its guid, time stamp, internal and modifiable flags, generation
 * number, creator and last editor; each accessor reads or writes the feature of that exact name
 * through Features, so the names must match those in the model.
 */
package com.gallerel.soa.model.repository;

import com.gallerel.soa.model.util.Features;

import java.sql.Timestamp;

import org.eclipse.emf.ecore.EObject;

/**
 * An object that the repository stores: its guid, time stamp and editors.
 */
public interface IPersistableObject extends EObject {

    default String getGuid() {
        return Features.get(this, "guid");
    }

    default void setGuid(String value) {
        Features.set(this, "guid", value);
    }

    /**
     * java.sql.Timestamp keeps nanoseconds beyond the milliseconds of java.util.Date.
     */
    default Timestamp getTimestamp() {
        return Features.get(this, "timestamp");
    }

    default void setTimestamp(Timestamp value) {
        Features.set(this, "timestamp", value);
    }

    /**
     * Unboxed from the stored Boolean, so the feature must hold a non-null value; the same holds
     * for isModifiable and getGenerationNumber.
     */
    default boolean isInternal() {
        return Features.get(this, "internal");
    }

    default void setInternal(boolean value) {
        Features.set(this, "internal", value);
    }

    default boolean isModifiable() {
        return Features.get(this, "modifiable");
    }

    default void setModifiable(boolean value) {
        Features.set(this, "modifiable", value);
    }

    default long getGenerationNumber() {
        return Features.get(this, "generationNumber");
    }

    default void setGenerationNumber(long value) {
        Features.set(this, "generationNumber", value);
    }

    default String getCreatedBy() {
        return Features.get(this, "createdBy");
    }

    default void setCreatedBy(String value) {
        Features.set(this, "createdBy", value);
    }

    default String getLastEditedBy() {
        return Features.get(this, "lastEditedBy");
    }

    default void setLastEditedBy(String value) {
        Features.set(this, "lastEditedBy", value);
    }
}
