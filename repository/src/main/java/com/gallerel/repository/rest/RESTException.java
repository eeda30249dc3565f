/*
 * Carries an HTTP status code together with an i18n message or a cause, and optionally the Abdera
 * request the error arose from, so callers can pick a response status.
 */
package com.gallerel.repository.rest;

import com.gallerel.repository.util.i18n.Message;
import com.gallerel.soa.repository.status.RepositoryException;

import org.apache.abdera.protocol.server.RequestContext;

public class RESTException extends com.gallerel.repository.util.i18n.Exception {

	public static final int BAD_REQUEST = 400;
	public static final int UNAUTHORIZED = 401;
	public static final int FORBIDDEN = 403;
	public static final int NOT_FOUND = 404;
	public static final int METHOD_NOT_ALLOWED = 405;
	public static final int INTERNAL_SERVER_ERROR = 500;
	public static final int NOT_IMPLEMENTED = 501;
	/**
	 * 502 is above 500, so isServerError treats this code as a server error.
	 */
	public static final int SEARCH_PARSE_ERROR = 502;
	
	private static final long serialVersionUID = 4581561168911691005L;
	
	private final int code;
	private final RequestContext request;

	public RESTException(int c, Message msg) {
		super(msg);
		code = c;
		request = null;
	}
	
	public RESTException(int c, Throwable t) {
		super(t);
		code = c;
		request = null;
	}

	public RESTException(int c, RequestContext req, Message msg) {
		super(msg);
		code = c;
		request = req;
	}

	public RESTException(int c, RequestContext req, Throwable t) {
		super(t);
		code = c;
		request = req;
	}
	
	/**
	 * The status code is taken from the repository exception's own HTTP code, and no request is
	 * kept.
	 */
	public RESTException(RepositoryException e) {
		super(e);
		this.code = e.getHttpReturnCode();
		request = null;
	}

	public int getCode() {
		return code;
	}

	/**
	 * True for 500 and every higher code, including 501 and 502; false for each 4xx code above.
	 */
	public boolean isServerError() {
		return code >= INTERNAL_SERVER_ERROR;
	}

	public RequestContext getRequest() {
		return request;
	}
}
