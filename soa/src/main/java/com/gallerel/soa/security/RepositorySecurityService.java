package com.gallerel.soa.security;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;

import com.gallerel.soa.expression.Equals;
import com.gallerel.soa.model.security.IProtectedRepositoryObject;
import com.gallerel.soa.model.security.ObjectPermission;
import com.gallerel.soa.model.security.Role;
import com.gallerel.soa.model.security.SecurityArea;
import com.gallerel.soa.model.security.SecurityPackage;
import com.gallerel.soa.model.security.User;
import com.gallerel.soa.repository.SOARepository;
import com.gallerel.soa.resourceset.ResourceSetQueryHandler;

/**
 * The security service over the users, roles and security areas kept in
 * the repository. A Basic authentication gives the user an SSO token, kept
 * in memory, that later authenticates it as "DEPOT_AUTH_TOKEN token" and
 * that the authorize methods take to find the user.
 */
public class RepositorySecurityService implements SecurityService {

    private static final Logger LOG = Logger.getLogger(RepositorySecurityService.class.getName());

    /** The guid of the Administrator role, which may do everything. */
    public static final String ADMINISTRATOR_ROLE = "Role-40e310f2-0c71-40a1-bd5c-7b049c6a2562";

    /**
     * Both prefixes end in a space, so a bare "Basic" or "DEPOT_AUTH_TOKEN" does not match.
     */
    private static final String BASIC = "Basic ";
    private static final String TOKEN = "DEPOT_AUTH_TOKEN ";

    private static final String READ = "Read";
    private static final String CREATE = "Create";
    private static final String UPDATE = "Update";
    private static final String DELETE = "Delete";

    private final SOARepository repository;

    /** token to userid */
    private final Map<String, String> tokens = new ConcurrentHashMap<String, String>();

    /** userid to token: a user keeps one token, so that tokens do not pile up */
    private final Map<String, String> userTokens = new ConcurrentHashMap<String, String>();

    public RepositorySecurityService(SOARepository repository) {
        this.repository = repository;
    }

    /**
     * A token header is checked first; anything else must be Basic. Tokens live only in these
     * maps, and nothing here removes one.
     */
    public SecurityContext authenticate(String authorization) throws AuthenticationException {
        if (authorization != null && authorization.startsWith(TOKEN)) {
            String token = authorization.substring(TOKEN.length()).trim();
            String userid = tokens.get(token);
            // The user must still exist, so a token of a removed user is refused although it stays
            // in the map.
            if (userid == null || findUser(userid) == null) {
                throw new AuthenticationException("Unknown authentication token");
            }
            return new SecurityContextImpl(userid, token);
        }
        if (authorization == null || !authorization.startsWith(BASIC)) {
            throw new AuthenticationException("Authentication required");
        }
        String credentials;
        try {
            // Malformed Base64 throws IllegalArgumentException, which becomes a refused login.
            credentials = new String(Base64.getDecoder().decode(authorization.substring(BASIC.length()).trim()),
                    StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new AuthenticationException("Unreadable credentials");
        }
        // Only the first colon splits, so "bob:a:b" gives user "bob" and password "a:b".
        int colon = credentials.indexOf(':');
        // Without a colon the user stays null and the login fails.
        User user = colon < 0 ? null : findUser(credentials.substring(0, colon));
        // The stored password is the SHA-256 hex of the plain one, as calculateDigestAsHex makes
        // it.
        if (user == null
                || !SecurityUtil.calculateDigestAsHex(credentials.substring(colon + 1)).equals(user.getPassword())) {
            throw new AuthenticationException("Wrong user id or password");
        }
        String userid = user.getUserid();
        // A user keeps the same token across logins. computeIfAbsent makes concurrent logins of
        // one user agree on one token.
        String token = userTokens.computeIfAbsent(userid, id -> UUID.randomUUID().toString());
        // This puts the token in the map that authenticate and authorize look up.
        tokens.put(token, userid);
        return new SecurityContextImpl(userid, token);
    }

    public boolean authorizeRead(String ssoToken, EObject eobject) {
        return authorize(ssoToken, READ, eobject.eClass(), eobject, null);
    }

    public boolean authorizeRead(String ssoToken, EObject eobject, Collection<String> areas) {
        return authorize(ssoToken, READ, eobject.eClass(), eobject, areas);
    }

    public boolean authorizeCreate(String ssoToken, EClass eclass, EObject container) {
        return authorize(ssoToken, CREATE, eclass, container, null);
    }

    public boolean authorizeUpdate(String ssoToken, EObject eobject, Collection<String> areas) {
        return authorize(ssoToken, UPDATE, eobject.eClass(), eobject, areas);
    }

    public boolean authorizeDelete(String ssoToken, EObject eobject) {
        return authorize(ssoToken, DELETE, eobject.eClass(), eobject, null);
    }

    /**
     * Whether the token's user may do the action on the object: the user has the
     * Administrator role, or one of its roles may do the action ("canRead"...) in
     * one of the object's areas or of the further areas, or the object's
     * permission lists the user or one of its roles for the action ("usersRead",
     * "rolesRead"...).
     *
     * @param eclass the class of the object, whose default area counts when the object is null
     * @param eobject the object, or for a create the container (its permission then does not count)
     */
    private boolean authorize(String ssoToken, String action, EClass eclass, EObject eobject,
            Collection<String> moreAreas) {
        // An unknown or null token is refused before the repository is read.
        String userid = ssoToken == null ? null : tokens.get(ssoToken);
        if (userid == null) {
            return false;
        }
        // The user, roles and areas are read inside one read, which finally ends on every return.
        repository.startRead(null);
        try {
            User user = findUser(userid);
            if (user == null) {
                return false;
            }
            // A protected object gives its own areas, or its class default when it has none. Any
            // other object, or a null container for a create, counts as in the default area of the
            // class.
            Collection<String> areas = eobject instanceof IProtectedRepositoryObject
                    ? SecurityUtil.getSecurityAreas((IProtectedRepositoryObject) eobject, true)
                    : Collections.singleton(SecurityUtil.getDefaultSecurityArea(
                            eobject == null ? eclass : eobject.eClass()));
            // The Administrator role allows everything. Otherwise a role allows the action when
            // its "can" list, such as "canRead", holds one of the areas or one of moreAreas.
            for (Role role : user.getRoles()) {
                if (ADMINISTRATOR_ROLE.equals(role.getGuid())) {
                    return true;
                }
                for (Object area : list(role, "can" + action)) {
                    String areaId = ((SecurityArea) area).getAreaId();
                    if (areas.contains(areaId) || moreAreas != null && moreAreas.contains(areaId)) {
                        return true;
                    }
                }
            }
            // For a create the object is the container, so its permission does not count; only
            // role areas can allow it.
            ObjectPermission permission = CREATE.equals(action) || !(eobject instanceof IProtectedRepositoryObject) ? null
                    : ((IProtectedRepositoryObject) eobject).getObjectControl();
            // The lists are named like "usersUpdate" and "rolesUpdate". One listed role of the
            // user is enough.
            return permission != null && (list(permission, "users" + action).contains(user)
                    || !Collections.disjoint(list(permission, "roles" + action), user.getRoles()));
        } finally {
            repository.endRead(true);
        }
    }

    /**
     * Features are looked up by name, so the names built from the action must match the model.
     */
    private static Collection<?> list(EObject eobject, String feature) {
        return (Collection<?>) eobject.eGet(eobject.eClass().getEStructuralFeature(feature));
    }

    /**
     * @return the user with the userid, or null when there is none or it cannot be looked up
     */
    private User findUser(String userid) {
        repository.startRead(null);
        try {
            Collection<EObject> users = ResourceSetQueryHandler.executeQuery(repository.getResourceSet(),
                    SecurityPackage.eINSTANCE.getUser(), new Equals(SecurityPackage.Literals.USER__USERID.getName(),
                            userid), true);
            // Only the first match counts when several users share a userid.
            return users.isEmpty() ? null : (User) users.iterator().next();
        } catch (Exception e) {
            // A failing query counts as no user, which refuses the login or the action.
            LOG.log(Level.WARNING, "Cannot look up user " + userid, e);
            return null;
        } finally {
            repository.endRead(true);
        }
    }
}
