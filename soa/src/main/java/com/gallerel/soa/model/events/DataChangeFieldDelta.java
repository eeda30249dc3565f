/*
 * Records how one feature changed: the feature itself, its old and new values as single strings,
 * and the separate string lists oldValues and newValues. All of them are reached by name through
 * Features.
 */
package com.gallerel.soa.model.events;

import com.gallerel.soa.model.util.Features;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * The old and new values of one changed feature, as strings.
 */
public interface DataChangeFieldDelta extends EObject {

    default EStructuralFeature getFieldDesc() {
        return Features.get(this, "fieldDesc");
    }

    default void setFieldDesc(EStructuralFeature value) {
        Features.set(this, "fieldDesc", value);
    }

    default String getOldValue() {
        return Features.get(this, "oldValue");
    }

    default void setOldValue(String value) {
        Features.set(this, "oldValue", value);
    }

    default String getNewValue() {
        return Features.get(this, "newValue");
    }

    default void setNewValue(String value) {
        Features.set(this, "newValue", value);
    }

    /**
     * oldValue and oldValues are distinct features, and nothing here keeps them in step. Neither
     * list has a setter.
     */
    default EList<String> getOldValues() {
        return Features.get(this, "oldValues");
    }

    default EList<String> getNewValues() {
        return Features.get(this, "newValues");
    }
}
