/*
 * Records one stored change: its kind, the guid, type and name of the changed object, and the user
 * id; as an IPersistableObject it also carries its own guid and time stamp. Each field is read and
 * written by feature name through Features.
 */
package com.gallerel.soa.model.repository;

import com.gallerel.soa.model.events.DataChangeKind;
import com.gallerel.soa.model.util.Features;

/**
 * A stored record of one change to one object.
 */
public interface AuditEvent extends IPersistableObject {

    default DataChangeKind getChangeKind() {
        return Features.get(this, "changeKind");
    }

    default void setChangeKind(DataChangeKind value) {
        Features.set(this, "changeKind", value);
    }

    /**
     * The changed object's guid, kept apart from this record's own getGuid.
     */
    default String getTargetGuid() {
        return Features.get(this, "targetGuid");
    }

    default void setTargetGuid(String value) {
        Features.set(this, "targetGuid", value);
    }

    default String getTargetType() {
        return Features.get(this, "targetType");
    }

    default void setTargetType(String value) {
        Features.set(this, "targetType", value);
    }

    default String getTargetName() {
        return Features.get(this, "targetName");
    }

    default void setTargetName(String value) {
        Features.set(this, "targetName", value);
    }

    default String getUserId() {
        return Features.get(this, "userId");
    }

    default void setUserId(String value) {
        Features.set(this, "userId", value);
    }
}
