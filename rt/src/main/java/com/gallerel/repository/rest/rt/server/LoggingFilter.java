/*
 * Logs each request on the way in and its response on the way out. The rest of the filter chain
 * runs between the two log calls. At FINE level every header, parameter, target value and
 * request-scope attribute is dumped, with Authorization and Cookie values masked as ****. At INFO
 * level one summary line is written for the request and one for the response. Any exception thrown
 * while building a log message is caught and logged as a warning, so logging never changes the
 * response returned.
 */
package com.gallerel.repository.rest.rt.server;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.activation.MimeType;

import org.apache.abdera.protocol.server.Filter;
import org.apache.abdera.protocol.server.FilterChain;
import org.apache.abdera.protocol.server.RequestContext;
import org.apache.abdera.protocol.server.ResponseContext;
import org.apache.abdera.protocol.server.Target;
import org.apache.abdera.util.EntityTag;

/**
 * A logging filter used to log incoming requests.
 */
public class LoggingFilter implements Filter {

    private static final Logger LOG = Logger.getLogger(LoggingFilter.class.getName());

    /**
     * {@inheritDoc}
     */
    public ResponseContext filter(RequestContext request, FilterChain chain) {

        // FINE is below INFO, so when INFO is off nothing would be written and the request skips
        // straight to the chain.
        if (!LOG.isLoggable(Level.INFO)) {
            return chain.next(request);
        }

        // The request is logged before the chain runs, so it shows only the attributes set so far.
        logRequest(request);
        ResponseContext response = chain.next(request);
        logResponse(response);
        return response;
    }

    /**
     * Exactly one of the detailed or summary forms is written. The detailed form already covers
     * the summary fields.
     */
    private void logRequest(RequestContext request) {
        try {
            if (LOG.isLoggable(Level.FINE)) {
                LOG.fine(getDetailedRequest(request));

            } else {
                LOG.info(getSummaryRequest(request));
            }
        } catch (Throwable t) {
            // Catching Throwable keeps a failure while formatting, such as a null target, from
            // stopping the request.
            LOG.warning("Exception when logging request: " + t);
        }
    }

    /**
     * If the chain returns null, the resulting exception is caught and logged as a warning, and
     * the null is still returned by filter.
     */
    private void logResponse(ResponseContext response) {

        try {
            if (LOG.isLoggable(Level.FINE)) {
                LOG.fine(getDetailedResponse(response));

            } else {
                String status = response.getStatusText();
                MimeType mt = response.getContentType();
                // Example: status 404 with no status text and no content type logs as "404  [?]",
                // with two spaces because the missing text becomes an empty string.
                LOG.info(response.getStatus() + " " + (status == null ? "" : status) +
                         " [" + (mt == null ? "?" : mt.toString()) + "]");
            }
        } catch (Throwable t) {
            LOG.warning("Exception when logging response: " + t);
        }
    }

    /**
     * Builds "METHOD resolved-uri [user, target-type]" followed by a User-Agent line. The user
     * comes from the "username" request attribute, and "?" is used when that attribute is absent.
     */
    private String getSummaryRequest(RequestContext request) {

        Object user = request.getAttribute(RequestContext.Scope.REQUEST, "username");

        StringBuilder sb = new StringBuilder();
        sb.append(request.getMethod())
          .append(" ")
          .append(request.getResolvedUri())
          .append(" [")
          .append(user == null ? "?" : user)
          .append(", ")
          .append(request.getTarget().getType())
          .append("]\nUser-Agent: ")
          .append(request.getHeader("User-Agent"));
        return sb.toString();
    }

    private String getDetailedRequest(RequestContext request) {

        StringBuilder sb = new StringBuilder();
        sb.append("\nMessage Headers:");
        for (String s : request.getHeaderNames()) {
            sb.append("\n  ").append(s).append(":");
            // Credentials are not written to the log
            if ("Authorization".equalsIgnoreCase(s) || "Cookie".equalsIgnoreCase(s)) {
                sb.append(" ****");
                continue;
            }
            for (Object v : request.getHeaders(s)) {
                sb.append(" ").append(v);
            }
        }
        // The Authorization value is masked again in this section. It shows null when the request
        // has no Authorization header and **** otherwise.
        sb.append("\nMessage:")
          .append("\n  Slug:                ").append(request.getSlug())
          .append("\n  Cache-Control:       ").append(request.getCacheControl())
          .append("\n  Content-Type:        ").append(request.getContentType())
          .append("\n  Content-Location:    ").append(request.getContentLocation())
          .append("\n  Content-Language:    ").append(request.getContentLanguage())
          .append("\n  Max Age:             ").append(request.getMaxAge())
          .append("\n  No-Cache:            ").append(request.isNoCache())
          .append("\n  No-Store:            ").append(request.isNoStore())
          .append("\n  No-Transform:        ").append(request.isNoTransform())
          .append("\nRequest:")
          .append("\n  Accept:              ").append(request.getAccept())
          .append("\n  Accept Charset:      ").append(request.getAcceptCharset())
          .append("\n  Accept Encoding:     ").append(request.getAcceptEncoding())
          .append("\n  Accept Language:     ").append(request.getAcceptLanguage())
          .append("\n  Authorization:       ").append(request.getAuthorization() == null ? null : "****")
          .append("\n  If-Modified-Since:   ").append(request.getIfModifiedSince())
          .append("\n  If-Unmodified-Since: ").append(request.getIfUnmodifiedSince())
          .append("\n  Max Stale:           ").append(request.getMaxStale())
          .append("\n  Min Fresh:           ").append(request.getMinFresh())
          .append("\n  Only-If-Cached:      ").append(request.isOnlyIfCached())
          .append("\n  If-Match:            ");
        // Entity tags are written one after another, each followed by a space. Nothing follows the
        // label when there are none.
        for (EntityTag e : request.getIfMatch()) {
            sb.append(e).append(" ");
        }
        sb.append("\nRequest Context: ")
          .append("\n  Locale:              ").append(request.getPreferredLocale())
          .append("\n  Method:              ").append(request.getMethod())
          .append("\n  URI:                 ").append(request.getUri())
          .append("\n  Resolved URI:        ").append(request.getResolvedUri())
          .append("\n  BaseURI:             ").append(request.getBaseUri())
          .append("\n  Context Path:        ").append(request.getContextPath())
          .append("\n  Target Path:         ").append(request.getTargetPath())
          .append("\n  Target Base Path:    ").append(request.getTargetBasePath());
        sb.append("\nParameters:");
        for (String p : request.getParameterNames()) {
            sb.append("\n    ").append(p).append(":");
            for (String v : request.getParameters(p)) {
                sb.append(" ").append(v);
            }
        }
        Target target = request.getTarget();
        sb.append("\nTarget:")
          .append("\n  Target Type:         ").append(target.getType())
          .append("\n  Identity:            ").append(target.getIdentity())
          .append("\nTarget Parameters:");
        for (String s : target.getParameterNames()) {
            sb.append("\n  ").append(s).append(": ").append(target.getParameter(s));
        }
        // Every request-scope attribute is written via its string form, including a security
        // context stored earlier under "securityctx".
        sb.append("\nAttribtues (request scope):");
        for (String s : request.getAttributeNames(RequestContext.Scope.REQUEST)) {
            sb.append("\n  ").append(s).append(":   ")
              .append(request.getAttribute(RequestContext.Scope.REQUEST, s));
        }
        sb.append("\n");
        return sb.toString();
    }

    /**
     * Unlike the request dump, response header values are written without any masking.
     */
    private String getDetailedResponse(ResponseContext response) {
        StringBuilder sb = new StringBuilder();
        sb.append("Status: ").append(response.getStatus())
          .append(" ").append(response.getStatusText());
        sb.append("\nMessage Headers:");
        for (String s : response.getHeaderNames()) {
            sb.append("\n  ").append(s).append(":");
            for (Object v : response.getHeaders(s)) {
                sb.append(" ").append(v);
            }
        }
        return sb.toString();
    }

}
