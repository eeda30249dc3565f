/*
 * Names the EPackage "collaboration" with getters for the Comment and ICollaboration classes and
 * the three ICollaboration references. The shared instance is SOAModel.COLLABORATION.
 */
package com.gallerel.soa.model.collaboration;

import com.gallerel.soa.model.impl.SOAModel;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;

/**
 * The EPackage "collaboration": owners, subscribers and comments.
 */
public interface CollaborationPackage extends EPackage {

    String eNAME = "collaboration";

    String eNS_URI = "http://www.gallerel.com/soa/collaboration";

    CollaborationPackage eINSTANCE = SOAModel.COLLABORATION;

    EClass getComment();

    EClass getICollaboration();

    EReference getICollaboration_Owner();

    EReference getICollaboration_Subscribers();

    EReference getICollaboration_Comments();

    /**
     * The classes and features of this package as constants.
     */
    interface Literals {
        /**
         * These constants are resolved from eINSTANCE when Literals is first used, so the package
         * must already be built. Only owner and comments have constants here.
         */
        EReference ICOLLABORATION__OWNER = eINSTANCE.getICollaboration_Owner();
        EReference ICOLLABORATION__COMMENTS = eINSTANCE.getICollaboration_Comments();
    }
}
