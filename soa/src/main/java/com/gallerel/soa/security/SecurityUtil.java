package com.gallerel.soa.security;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.emf.ecore.EClass;

import com.gallerel.soa.model.security.IProtectedRepositoryObject;
import com.gallerel.soa.model.security.SecurityArea;
import com.gallerel.soa.model.security.SecurityPackage;

/**
 * Helpers of the security service: password digests and the security
 * areas that an object is in.
 */
public final class SecurityUtil {

    /** The area of the objects of the security package that are in no area. */
    public static final String SECURITY_AREA = "Security";

    /** The area of all other objects that are in no area. */
    public static final String DEFAULT_AREA = "Default";

    private SecurityUtil() {
    }

    /**
     * @return the SHA-256 digest of the UTF-8 bytes of the text, as lowercase hex;
     *         the form in which user passwords are stored
     */
    public static String calculateDigestAsHex(String text) {
        try {
            // Every Java platform supports SHA-256 and UTF-8, so the catch below is not expected
            // to run.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Two hex digits per byte: byte -1 prints "ff", and the 32 bytes give 64
                // characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The areas that an object is in.
     *
     * @param useDefault whether an object that is in no area counts as being
     *            in the default area of its class ({@link #getDefaultSecurityArea(EClass)});
     *            when false, such an object gives no areas
     * @return the areaIds of the object's security areas
     */
    public static Collection<String> getSecurityAreas(IProtectedRepositoryObject eobject, boolean useDefault) {
        // A new list on each call, so callers may change it.
        Collection<String> areas = new ArrayList<String>();
        for (SecurityArea area : eobject.getSecurityAreas()) {
            areas.add(area.getAreaId());
        }
        // An object that is in some area never gets the default added.
        if (areas.isEmpty() && useDefault) {
            areas.add(getDefaultSecurityArea(eobject.eClass()));
        }
        return areas;
    }

    /**
     * @return the area of the objects of a class (or none, as for the search collection) that are in no area:
     *         {@link #SECURITY_AREA} for the security package, else {@link #DEFAULT_AREA}
     */
    static String getDefaultSecurityArea(EClass eclass) {
        // A null class, as for the search collection, gets DEFAULT_AREA. The package is compared
        // by identity with the security package's singleton.
        return eclass != null && eclass.getEPackage() == SecurityPackage.eINSTANCE ? SECURITY_AREA : DEFAULT_AREA;
    }
}
