/*
 * Authenticates each request before passing it down the Abdera filter chain. A token from a Cookie
 * header containing DEPOT_AUTH_TOKEN, or else the Authorization header, goes to the security
 * service. The resulting SecurityContext is stored as the request attribute "securityctx" for
 * later code to read. On failure the chain is cut short with a 401 response. With no security
 * service, every request passes through unchecked.
 */
package com.gallerel.repository.rest.rt.server;

import com.gallerel.repository.rest.RESTException;
import com.gallerel.soa.repository.util.ExceptionHelper;
import com.gallerel.soa.security.AuthenticationException;
import com.gallerel.soa.security.SecurityContext;
import com.gallerel.soa.security.SecurityService;

import java.util.logging.Logger;

import org.apache.abdera.protocol.server.Filter;
import org.apache.abdera.protocol.server.FilterChain;
import org.apache.abdera.protocol.server.ProviderHelper;
import org.apache.abdera.protocol.server.RequestContext;
import org.apache.abdera.protocol.server.ResponseContext;

/**
 * A filter used for client authentication.
 * <p>
 * This filter authenticates the credentials on the request
 * using the security service.
 */
public class AuthFilter implements Filter {

    private static final Logger LOG = Logger.getLogger(AuthFilter.class.getName());

    /**
     * When null, the filter lets every request through without authentication.
     */
    private SecurityService securityService;

    public AuthFilter(SecurityService securityService) {
        this.securityService = securityService;
        if (securityService == null) {
            // Security isn't on.
            LOG.warning("\n\n\tWARNING: Security over REST disabled\n\n");
        }
    }

    /**
     * {@inheritDoc}
     */
    public ResponseContext filter(RequestContext request, FilterChain chain) {

        if (securityService == null) {
            return chain.next(request);
        }

        // isWebClient stays false until the cookie branch is chosen, so an exception thrown while
        // reading headers still gets the Basic challenge.
        SecurityContext ctx = null;
        boolean isWebClient = false;
        try {
            String depotCookie = request.getHeader("Cookie");
            if (depotCookie != null && depotCookie.contains("DEPOT_AUTH_TOKEN")) {
                // Cookie-based request: get the auth token out of the cookie header,
                // a value beginning with DEPOT_AUTH_TOKEN= and ending with a ";"
                int tokenStart = depotCookie.indexOf("DEPOT_AUTH_TOKEN");
                // The search starts at the token name so that a ';' from an earlier cookie is not
                // matched; -1 means the token is the last cookie in the header.
                int tokenEnd = depotCookie.indexOf(';', tokenStart);
                if (tokenEnd == -1) {
                    depotCookie = depotCookie.substring(tokenStart);

                } else {
                    depotCookie = depotCookie.substring(tokenStart, tokenEnd);
                }
                // Example: from "a=1; DEPOT_AUTH_TOKEN=\"x9\"; b=2" the substring is
                // DEPOT_AUTH_TOKEN="x9", which becomes DEPOT_AUTH_TOKEN "x9" here and
                // DEPOT_AUTH_TOKEN x9 after the quotes are removed.
                depotCookie = depotCookie.replaceFirst("=", " ");
                depotCookie = depotCookie.replaceAll("\"", "");
                // Set before authenticate runs, so a cookie client that fails still gets a 401
                // without the WWW-Authenticate header.
                isWebClient = true;
                ctx = securityService.authenticate(depotCookie);
            } else {
                ctx = securityService.authenticate(request.getAuthorization());
            }
            // Only reached when authenticate returned without throwing.
            request.setAttribute(RequestContext.Scope.REQUEST, "securityctx", ctx);

        } catch (AuthenticationException e) {

            logAuthFailure(e, request);
            return authFailureResponse(request, e.getLocalizedMessage(), !isWebClient);

        } catch (Throwable t) {
            // The request is not passed here, so only the throwable itself is logged.
            logAuthFailure(t, null);
            return authFailureResponse(request, "Exception during authentication; " + t, !isWebClient);
        }

        return chain.next(request);
    }

    /**
     * A RESTException is logged with the request method, URI and User-Agent. Any other throwable
     * is logged by its toString, with its stack trace at FINE level.
     */
    private void logAuthFailure(Throwable t, RequestContext request) {
        if (t instanceof RESTException) {
            LOG.warning("Authorization failed: " + t.getMessage() +
                        "\nRequest: " + request.getMethod() + ", " + request.getResolvedUri() +
                        "\nUser-Agent: " + request.getHeader("User-Agent"));
        } else {
            LOG.warning("Authorization failed due to exception " + t);
            LOG.fine(ExceptionHelper.getStackTraceAsString(t));
        }
    }

    /**
     * Builds a 401 response carrying msg. The Basic challenge header is added only when
     * addBscAuthHdr is true, which is the case for non-cookie clients.
     */
    private ResponseContext authFailureResponse(RequestContext request,
                                                String msg,
                                                boolean addBscAuthHdr) {
        ResponseContext rc = ProviderHelper.unauthorized(request, msg);
        if (addBscAuthHdr) {
            rc.addHeader("WWW-Authenticate", "Basic");
        }
        return rc;
    }

}
