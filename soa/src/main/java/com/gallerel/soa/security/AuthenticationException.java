package com.gallerel.soa.security;

/**
 * Thrown when a request's credentials cannot be accepted.
 */
public class AuthenticationException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Checked, so callers of authenticate must handle a refused login.
     */
    public AuthenticationException(String message) {
        super(message);
    }
}
