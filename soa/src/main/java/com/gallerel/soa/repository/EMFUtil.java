package com.gallerel.soa.repository;

import java.util.Iterator;
import java.util.UUID;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * Helpers for the repository's EMF objects: guids, proxy URIs and copies.
 */
public final class EMFUtil {

    /** The URI of the resource that holds all persisted objects. */
    public static final URI REPOSITORY_URI = URI.createURI("soa:/repository");

    private EMFUtil() {
    }

    /**
     * @return the URI under which the repository finds the object with that guid
     */
    public static URI getProxyURI(EClass eclass, String guid) {
        // Every object lives in the one repository resource, and the guid fragment alone picks it
        // out, so guids must be unique across classes; guid "Role-<UUID>" gives
        // "soa:/repository#Role-<UUID>".
        return REPOSITORY_URI.appendFragment(guid);
    }

    public static URI getProxyURI(EObject eobject) {
        return getProxyURI(eobject.eClass(), getGuid(eobject));
    }

    /**
     * @return the guid (the ID attribute) of the object, or null
     */
    public static String getGuid(EObject eobject) {
        // EcoreUtil.getID gives null when the class has no ID attribute or the ID is unset.
        return EcoreUtil.getID(eobject);
    }

    /**
     * @return a new guid for an object of the class: {@code <EClass name>-<UUID>}
     */
    public static String newGuid(EClass eclass) {
        // An EClass named User gives "User-" followed by a 36-character random UUID.
        return eclass.getName() + "-" + UUID.randomUUID();
    }

    /**
     * @return class, name and guid of the object, for log messages
     */
    public static String getLongName(EObject eobject) {
        // A missing name shows as 'null', and so does a missing guid.
        return eobject.eClass().getName() + " '" + getValue(eobject, "name") + "' (" + getGuid(eobject) + ")";
    }

    /**
     * @return the object's generation number, or the default when it has none
     */
    public static long getGenerationNumber(EObject eobject, long defaultValue) {
        Object value = getValue(eobject, "generationNumber");
        // Null, a class without the feature, or any value that is not a Long all give the default.
        return value instanceof Long ? (Long) value : defaultValue;
    }

    /**
     * @return a copy of the object and its contents, each copied object with a new guid
     */
    public static EObject copyObjectWithFreshGuids(EObject eobject) {
        // The copy is made first, so the original keeps its guids; references to objects outside
        // the copied tree still point at the originals.
        EObject copy = EcoreUtil.copy(eobject);
        giveGuid(copy, true);
        // Every contained object gets a new guid too, so no copy shares a guid with its original.
        for (Iterator<EObject> it = copy.eAllContents(); it.hasNext();) {
            giveGuid(it.next(), true);
        }
        return copy;
    }

    /**
     * Gives the object a new guid when it has an ID attribute and, unless forced, no guid yet.
     */
    public static void giveGuid(EObject eobject, boolean force) {
        EAttribute id = eobject.eClass().getEIDAttribute();
        // Classes without an ID attribute are left untouched; without force an existing guid is
        // kept.
        if (id != null && (force || eobject.eGet(id) == null)) {
            eobject.eSet(id, newGuid(eobject.eClass()));
        }
    }

    /**
     * @return the value of the named feature, or null when the object's class has no such feature
     */
    public static Object getValue(EObject eobject, String featureName) {
        EStructuralFeature feature = eobject.eClass().getEStructuralFeature(featureName);
        return feature == null ? null : eobject.eGet(feature);
    }
}
