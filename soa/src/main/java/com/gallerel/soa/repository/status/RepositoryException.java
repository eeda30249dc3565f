package com.gallerel.soa.repository.status;

import java.net.HttpURLConnection;

/**
 * A failure of the repository, with the HTTP code to answer it with.
 */
public class RepositoryException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int httpReturnCode;

    /**
     * Without a code, the failure answers as 500, Internal Server Error.
     */
    public RepositoryException(String message, Throwable cause) {
        this(HttpURLConnection.HTTP_INTERNAL_ERROR, message, cause);
    }

    /**
     * The code is not checked; any int is kept as given.
     */
    public RepositoryException(int httpReturnCode, String message, Throwable cause) {
        super(message, cause);
        this.httpReturnCode = httpReturnCode;
    }

    public int getHttpReturnCode() {
        return httpReturnCode;
    }
}
