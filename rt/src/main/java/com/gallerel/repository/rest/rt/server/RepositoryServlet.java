package com.gallerel.repository.rest.rt.server;

import com.gallerel.repository.rest.atom.AbderaUtil;

import org.apache.abdera.Abdera;
import org.apache.abdera.protocol.server.Provider;
import org.apache.abdera.protocol.server.servlet.AbderaServlet;

/**
 * Servlet class for Atom REST requests.
 * <p>
 * The only unusual part of this servlet is the provider that is passed
 * in at construction time. The provider must be specific to the needs of
 * the repository REST API. Therefore, this servlet is merely a conduit
 * for the repository API.
 */
public class RepositoryServlet extends AbderaServlet {

    private static final long serialVersionUID = 5909237481370701709L;

    private Provider provider;

    /**
     * Constructor.
     *
     * @param p The provider for this servlet.
     */
    public RepositoryServlet(Provider p) {
        this.provider = p;
    }

    /**
     * Uses the shared instance from AbderaUtil so the servlet and its provider work with the same
     * Abdera.
     */
    public Abdera getAbdera() {
        return AbderaUtil.getAbdera();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected Provider createProvider() {
        // The same provider instance is initialised and returned on every call, using the shared
        // Abdera instance and this servlet's config properties.
        provider.init(AbderaUtil.getAbdera(), getProperties(getServletConfig()));
        return provider;
    }

}
