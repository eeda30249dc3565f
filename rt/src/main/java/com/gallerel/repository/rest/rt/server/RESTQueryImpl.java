package com.gallerel.repository.rest.rt.server;

import com.gallerel.repository.rest.RESTException;
import com.gallerel.repository.rest.RESTQuery;
import com.gallerel.repository.rest.rt.osgi.MessageBundle;
import com.gallerel.repository.util.i18n.Message;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A container class for query parameters passed to an Atom request.
 */
public class RESTQueryImpl implements RESTQuery {

    private static final ResourceBundle BUNDLE = MessageBundle.getInstance();
    /**
     * The logger is named after the RESTQuery interface, not this class.
     */
    private static final Logger LOG = Logger.getLogger(RESTQuery.class.getName());

    /** Map of query parameter names to their values. */
    private Map<String, String> params = new HashMap<String, String>();

    /**
     * Constructor.
     *
     * @param query The incoming query string, if any.
     */
    public RESTQueryImpl(final String query) {
        LOG.fine("Query string \"" +  query + "\"");
        if (query != null) {
            // Values are kept as sent, still URL-encoded. Each pair splits at its first '=', so
            // "a=1&b&c=x=y" gives a="1", b="" and c="x=y". An empty query string yields one
            // parameter "" with value "".
            String[] queries = query.split("&");
            for (String q : queries) {
                int i = q.indexOf('=');
                if (i == -1) {
                    params.put(q, "");
                } else {
                    params.put(q.substring(0, i), q.substring(i + 1));
                }
            }
        }
        // Log the query parameters
        if (LOG.isLoggable(Level.FINE) && !params.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            String prefix = "";
            sb.append("Query parameters: {");
            for (String p : params.keySet()) {
                sb.append(prefix).append(p).append(" = \"").append(params.get(p)).append("\"");
                prefix = ", ";
            }
            sb.append("}");
            LOG.fine(sb.toString());
        }
    }

    /**
     * Get the query parameter names.
     *
     * @return The names.
     */
    public Collection<String> getParameterNames() {
        return params.keySet();
    }

    /**
     * Get a string based query parameter.
     *
     * @param name The name of the parameter.
     * @return The value, or null if not set.
     */
    public String getParameter(String name) {
        return params.get(name);
    }

    /**
    * Get a string-based query parameter, decoding the URL-encoded value using
    * the "UTF-8" character set.
    *
    * @param name The name of the parameter.
    * @return The decoded value, or null if not set.
    */
    public String getDecodedParameter(String name) {
        // A null return means the parameter is absent, the same as getParameter.
        String p = getParameter(name);
        if (p == null) {
            return null;
        }
        try {
            // Besides %XX escapes, '+' decodes to a space.
            return URLDecoder.decode(p, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            LOG.warning("UnsupportedEncodingException when decoding " + name);
            return null;
        }
    }

    /**
     * Get an integer-based query parameter.
     *
     * @param name The name of the parameter.
     * @param defaultValue A default value to return if the parameter is not found.
     * @return The value.
     * @throws RESTException If the parameter is not a valid integer.
     */
    public int getIntParameter(String name, int defaultValue) throws RESTException {
        String value = params.get(name);
        if (value == null) {
            return defaultValue;
        }
        try {
            // The raw, undecoded value is parsed. Out-of-range numbers also raise
            // NumberFormatException and so give BAD_REQUEST.
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new RESTException(RESTException.BAD_REQUEST,
                    new Message(BUNDLE, "BAD_INT_PARAM", new Object[] {name, value}));
        }
    }

    /**
     * Check is a parameter has been set in the query.
     *
     * @param name The name of the parameter.
     * @return True if it is set, false otherwise.
     */
    public boolean isSet(String name) {
        // True for a bare flag such as "_min" with no '='. Flags like _min, _media and _feed rely
        // on this.
        return params.containsKey(name);
    }
}
