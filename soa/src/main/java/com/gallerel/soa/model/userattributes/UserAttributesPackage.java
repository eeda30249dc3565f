package com.gallerel.soa.model.userattributes;

import com.gallerel.soa.model.impl.SOAModel;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;

/**
 * The EPackage "userattributes": tags and user attributes.
 */
public interface UserAttributesPackage extends EPackage {

    String eNAME = "userattributes";

    String eNS_URI = "http://www.gallerel.com/soa/userattributes";

    /**
     * Built by SOAModel; the factory instance and Literals both read it.
     */
    UserAttributesPackage eINSTANCE = SOAModel.USERATTRIBUTES;

    EClass getUserAttributeDefinition();

    EClass getTagDictionary();

    EClass getUserAttributeValue();

    EClass getITagged();

    /**
     * The classes and features of this package as constants.
     */
    interface Literals {
        /**
         * Resolved on first use of Literals; SOAModel must have built the TagDictionary class by
         * then.
         */
        EClass TAG_DICTIONARY = eINSTANCE.getTagDictionary();
    }
}
