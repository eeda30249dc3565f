package com.gallerel.soa.repository;

/**
 * Who runs a transaction: the user's id and SSO token.
 */
public class TransactionData {

    /**
     * The user's id becomes createdBy, lastEditedBy and the audit events' user; either field may
     * be null.
     */
    private final String userId;
    private final String ssoToken;

    public TransactionData(String userId, String ssoToken) {
        this.userId = userId;
        this.ssoToken = ssoToken;
    }

    public String getUserId() {
        return userId;
    }

    public String getSsoToken() {
        return ssoToken;
    }
}
