/*
 * Collects every EClass of the SOA model's packages once, when the class is loaded, and hands that
 * one registry to all callers.
 */
package com.gallerel.soa.repository.model.util;

import com.gallerel.soa.model.impl.SOAModel;
import com.gallerel.soa.repository.ModelRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EPackage;

/**
 * Access to the SOA model as a whole.
 */
public final class ModelHelper {

    private static final ModelRegistry REGISTRY = createRegistry();

    private ModelHelper() {
    }

    /**
     * @return the registry of all EClasses of all packages of the SOA model
     */
    public static ModelRegistry getSOAModelRegistry() {
        return REGISTRY;
    }

    /**
     * Walks each package of SOAModel.ALL in order and keeps only the classifiers that are
     * EClasses, skipping data types.
     */
    private static ModelRegistry createRegistry() {
        final Collection<EClass> eClasses = new ArrayList<EClass>();
        for (EPackage p : SOAModel.ALL) {
            for (EClassifier c : p.getEClassifiers()) {
                if (c instanceof EClass) {
                    eClasses.add((EClass) c);
                }
            }
        }
        return new ModelRegistry() {
            public Collection<EClass> getAllEClasses() {
                // Each call wraps the same list in a read-only view, so callers cannot change the
                // registry.
                return Collections.unmodifiableCollection(eClasses);
            }
        };
    }
}
