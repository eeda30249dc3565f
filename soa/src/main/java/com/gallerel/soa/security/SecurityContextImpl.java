package com.gallerel.soa.security;

/**
 * An authenticated user's id and the SSO token that it was given.
 */
public class SecurityContextImpl implements SecurityContext {

    private final String user;
    private final String ssoToken;

    /**
     * Values are kept as given. authenticate passes the userid and the token that maps to it.
     */
    public SecurityContextImpl(String user, String ssoToken) {
        this.user = user;
        this.ssoToken = ssoToken;
    }

    public String getUser() {
        return user;
    }

    public String getSSOToken() {
        return ssoToken;
    }
}
