package com.gallerel.soa.security;

import java.util.Collection;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;

/**
 * Authenticates the users of the repository and decides what they may do.
 */
public interface SecurityService {

    /**
     * @param authorization a "Basic ..." Authorization header, or "DEPOT_AUTH_TOKEN token"
     */
    SecurityContext authenticate(String authorization) throws AuthenticationException;

    /**
     * A false answer, not an exception, refuses the action.
     */
    boolean authorizeRead(String ssoToken, EObject eobject);

    /**
     * @param areas further security areas that allow the read, such as "Download"
     */
    boolean authorizeRead(String ssoToken, EObject eobject, Collection<String> areas);

    /**
     * The container may be null; the class then decides the default area.
     */
    boolean authorizeCreate(String ssoToken, EClass eclass, EObject container);

    boolean authorizeUpdate(String ssoToken, EObject eobject, Collection<String> areas);

    boolean authorizeDelete(String ssoToken, EObject eobject);
}
