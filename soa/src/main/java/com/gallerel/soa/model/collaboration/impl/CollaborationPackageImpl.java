/*
 * Implements the collaboration package by looking things up by name. Each getter asks findClass or
 * findFeature, both inherited from ModelPackageImpl, for the class or feature with that name, and
 * casts features to EReference.
 */
package com.gallerel.soa.model.collaboration.impl;

import com.gallerel.soa.model.collaboration.CollaborationPackage;
import com.gallerel.soa.model.impl.ModelFactoryImpl;
import com.gallerel.soa.model.impl.ModelPackageImpl;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EReference;

/**
 * The EPackage "collaboration"; its classes are built by {@link com.gallerel.soa.model.impl.SOAModel}.
 */
public class CollaborationPackageImpl extends ModelPackageImpl implements CollaborationPackage {

    public CollaborationPackageImpl() {
        // Passes a plain ModelFactoryImpl as the factory, unlike EventsPackageImpl, which passes
        // its own factory.
        super(eNAME, eNS_URI, new ModelFactoryImpl());
    }

    public EClass getComment() {
        return findClass("Comment");
    }

    public EClass getICollaboration() {
        return findClass("ICollaboration");
    }

    public EReference getICollaboration_Owner() {
        // The cast requires owner to be a reference rather than an attribute in the ICollaboration
        // class.
        return (EReference) findFeature("ICollaboration", "owner");
    }

    public EReference getICollaboration_Subscribers() {
        return (EReference) findFeature("ICollaboration", "subscribers");
    }

    public EReference getICollaboration_Comments() {
        return (EReference) findFeature("ICollaboration", "comments");
    }
}
