/*
 * Describes one change to a stored object: its kind; the target's guid, name and EClass; the
 * acting user's id, name and e-mail; a timestamp; and the per-feature deltas. Each of these is
 * read and written by feature name through Features. The target and user are held as plain strings
 * rather than as references, so an event still carries them after the object is deleted.
 */
package com.gallerel.soa.model.events;

import com.gallerel.soa.model.util.Features;

import java.sql.Timestamp;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;

/**
 * The news that one object was created, deleted or modified (not stored).
 */
public interface DataChangeEvent extends EObject {

    default DataChangeKind getChangeKind() {
        return Features.get(this, "changeKind");
    }

    default void setChangeKind(DataChangeKind value) {
        Features.set(this, "changeKind", value);
    }

    default String getTargetGuid() {
        return Features.get(this, "targetGuid");
    }

    default void setTargetGuid(String value) {
        Features.set(this, "targetGuid", value);
    }

    default String getTargetName() {
        return Features.get(this, "targetName");
    }

    default void setTargetName(String value) {
        Features.set(this, "targetName", value);
    }

    /**
     * The target's class is held as an EClass, so it can be compared with the classes the package
     * getters return.
     */
    default EClass getTargetType() {
        return Features.get(this, "targetType");
    }

    default void setTargetType(EClass value) {
        Features.set(this, "targetType", value);
    }

    default String getUserId() {
        return Features.get(this, "userId");
    }

    default void setUserId(String value) {
        Features.set(this, "userId", value);
    }

    default String getUserName() {
        return Features.get(this, "userName");
    }

    default void setUserName(String value) {
        Features.set(this, "userName", value);
    }

    default String getUserEMail() {
        return Features.get(this, "userEMail");
    }

    default void setUserEMail(String value) {
        Features.set(this, "userEMail", value);
    }

    default Timestamp getTimestamp() {
        return Features.get(this, "timestamp");
    }

    default void setTimestamp(Timestamp value) {
        Features.set(this, "timestamp", value);
    }

    /**
     * Holds the DataChangeFieldDelta entries, one per changed feature. This list has no setter.
     */
    default EList<DataChangeFieldDelta> getUpdatedFields() {
        return Features.get(this, "updatedFields");
    }
}
