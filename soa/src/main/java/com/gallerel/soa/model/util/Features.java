package com.gallerel.soa.model.util;

import org.eclipse.emf.ecore.EObject;

/**
 * Reads and writes the features of model objects by name; the typed
 * accessors of the model interfaces use it.
 */
public final class Features {

    private Features() {
    }

    /**
     * @return the value of the object's feature of that name
     */
    @SuppressWarnings("unchecked")
    public static <T> T get(EObject object, String feature) {
        // The cast is unchecked: a T that does not fit the stored value fails with
        // ClassCastException at the caller, not here.
        return (T) object.eGet(object.eClass().getEStructuralFeature(feature));
    }

    /**
     * Sets the object's feature of that name.
     */
    public static void set(EObject object, String feature, Object value) {
        // The value goes to eSet unconverted, so its type must fit the feature's.
        object.eSet(object.eClass().getEStructuralFeature(feature), value);
    }
}
