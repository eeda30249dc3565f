package com.gallerel.soa.security;

import com.gallerel.repository.util.i18n.Message;

/**
 * Thrown when a user may not do what it asked for.
 */
public class AuthorizationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final Message i18nMessage;

    /**
     * Unchecked, unlike AuthenticationException. The Message is kept so that it can be handed back
     * whole.
     */
    public AuthorizationException(Message msg) {
        super(msg.toString());
        i18nMessage = msg;
    }

    public Message getI18nMessage() {
        return i18nMessage;
    }
}
