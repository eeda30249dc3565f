package com.gallerel.soa.security;

/**
 * An authenticated user: its id and the SSO token that it was given.
 */
public interface SecurityContext {

    /**
     * The userid that authenticated.
     */
    String getUser();

    /**
     * The token to pass as ssoToken to the authorize methods.
     */
    String getSSOToken();
}
