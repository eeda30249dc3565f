package com.gallerel.soa.repository;

import java.util.Collection;

import org.eclipse.emf.ecore.EClass;

/**
 * The classes of the repository's model.
 */
public interface ModelRegistry {

    /**
     * All classes of the model; callers pick the table classes out of it.
     */
    Collection<EClass> getAllEClasses();
}
