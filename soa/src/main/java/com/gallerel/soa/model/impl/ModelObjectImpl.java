package com.gallerel.soa.model.impl;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.DynamicEObjectImpl;

/**
 * Base of the model's objects: all features are stored reflectively by
 * {@link DynamicEObjectImpl}.
 */
public class ModelObjectImpl extends DynamicEObjectImpl {

    protected ModelObjectImpl(EClass eClass) {
        super(eClass);
    }

    /**
     * Turns the id of a feature of a mixed-in class (such as the other end
     * of a bidirectional reference) into its id in this object's class.
     */
    @Override
    public int eDerivedStructuralFeatureID(int baseFeatureID, Class<?> baseClass) {
        // belongsTo, for example, is feature 0 of IFolderContent, but in Container it comes after
        // the inherited repository features, so its id differs.
        for (EClass superType : eClass().getEAllSuperTypes()) {
            if (superType.getInstanceClass() == baseClass) {
                return eClass().getFeatureID(superType.getEStructuralFeature(baseFeatureID));
            }
        }
        // For a class that is not a supertype, such as this object's own class, the id is kept as
        // it is.
        return baseFeatureID;
    }
}
