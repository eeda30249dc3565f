package com.gallerel.soa.model.impl;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EFactory;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.impl.EPackageImpl;

/**
 * Base of the model's EPackages: registers the package under its nsURI and
 * finds its classes and features by name. {@link SOAModel} fills it.
 */
public abstract class ModelPackageImpl extends EPackageImpl {

    protected ModelPackageImpl(String name, String nsURI, EFactory factory) {
        // Registers the package under nsURI in the global EPackage registry. The resource lets
        // objects in this package be addressed by that URI.
        super(nsURI, factory);
        setName(name);
        setNsPrefix(name);
        setNsURI(nsURI);
        createResource(nsURI);
    }

    /**
     * Gives null if no classifier has the name, and fails the cast for an EEnum or EDataType.
     */
    protected EClass findClass(String name) {
        return (EClass) getEClassifier(name);
    }

    /**
     * Throws a NullPointerException if no class has that name.
     */
    protected EStructuralFeature findFeature(String eClass, String feature) {
        return findClass(eClass).getEStructuralFeature(feature);
    }
}
