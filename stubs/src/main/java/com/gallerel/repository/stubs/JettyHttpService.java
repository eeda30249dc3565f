package com.gallerel.repository.stubs;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.logging.Logger;

import javax.servlet.Servlet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.osgi.service.http.HttpContext;
import org.osgi.service.http.HttpService;

/**
 * Stands in for the OSGi HttpService of the original host (an OSGi
 * container with an HTTP service bundle), which was not shipped.
 * <p>
 * Servlets registered here are served by an embedded Jetty under their
 * alias and every path below it. Only servlet registration is offered,
 * as that is all the FUSE Depot uses; the HttpContext is ignored.
 */
public class JettyHttpService implements HttpService {

    private static final Logger LOG = Logger.getLogger(JettyHttpService.class.getName());

    private final Server server;
    private final ServletContextHandler context = new ServletContextHandler();

    /**
     * @param port the HTTP port; 0 takes a free one (see {@link #getPort()})
     */
    public JettyHttpService(int port) {
        server = new Server(port);
        server.setHandler(context);
    }

    public void start() throws Exception {
        server.start();
        LOG.info("HTTP service listening on port " + getPort());
    }

    public void stop() throws Exception {
        server.stop();
    }

    /**
     * @return the port that the server listens on
     */
    public int getPort() {
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    public void registerServlet(String alias, Servlet servlet, Dictionary initparams, HttpContext httpContext) {
        ServletHolder holder = new ServletHolder(alias, servlet);
        if (initparams != null) {
            for (Enumeration<?> keys = initparams.keys(); keys.hasMoreElements();) {
                Object key = keys.nextElement();
                holder.setInitParameter(key.toString(), initparams.get(key).toString());
            }
        }
        // Reusing an alias is not checked here, unlike OSGi HttpService, which throws
        // NamespaceException.
        context.addServlet(holder, alias + "/*");
        LOG.fine("Registered servlet " + servlet + " at " + alias);
    }

    public void registerResources(String alias, String name, HttpContext httpContext) {
        throw new UnsupportedOperationException("registerResources");
    }

    public void unregister(String alias) {
        // This stub throws, unlike OSGi HttpService, which removes the registration.
        throw new UnsupportedOperationException("unregister");
    }

    public HttpContext createDefaultHttpContext() {
        throw new UnsupportedOperationException("createDefaultHttpContext");
    }
}
