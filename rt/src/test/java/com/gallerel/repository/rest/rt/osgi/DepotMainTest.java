/*
 * Checks that DepotMain binds REST collection services registered in its embedded framework, as
 * the Spring DM listener did. A server is started from a configuration file written in a temporary
 * folder. A collection service built as a dynamic proxy is then registered and unregistered, and
 * after each step the Atom service document is fetched over HTTP to see whether the collection's
 * href appears. The server is always stopped in the finally block.
 */
package com.gallerel.repository.rest.rt.osgi;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.gallerel.repository.rest.osgi.RESTCollectionService;
import com.gallerel.repository.rest.repo.EClassHandler;
import com.gallerel.soa.model.SOA_NetworkPackage;

import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.Hashtable;
import java.util.Scanner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.ServiceRegistration;

/**
 * The start as Spring DM's listener: REST collection services of the framework.
 */
public class DepotMainTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A REST collection service registered in the framework joins the service document, and leaves it when unregistered. */
    @Test
    public void bindsTheCollectionServicesOfTheFramework() throws Exception {
        DepotMain depot = new DepotMain(DepotProcess.config(tmp.getRoot(), 0, true).getPath());
        try {
            // The closing quote makes the match exact, so a longer href starting with extras would
            // not count.
            String href = "/repository/atom/extras\"";
            // Registering is all that is done; the listener of DepotMain is expected to bind the
            // service straight away.
            ServiceRegistration<?> reg = depot.getBundleContext().registerService(
                    RESTCollectionService.class.getName(), proxy(RESTCollectionService.class), new Hashtable<String, Object>());
            assertTrue(serviceDocument(depot).contains(href));
            // Unregistering must make the listener unbind the service before the next fetch.
            reg.unregister();
            assertFalse(serviceDocument(depot).contains(href));
        } finally {
            depot.stop();
        }
    }

    private static String serviceDocument(DepotMain depot) throws Exception {
        try (InputStream in = new URL("http://localhost:" + depot.getPort() + "/repository/atom").openStream()) {
            // With the start of input as delimiter, the one token is the whole document.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    /** A collection service "extras" of artifact types, and its handler, answering only what the start asks. */
    private static <T> T proxy(Class<T> type) {
        // The same switch serves the handler proxy too, so any method named in it answers alike;
        // methods not listed return null.
        return type.cast(Proxy.newProxyInstance(DepotMainTest.class.getClassLoader(), new Class<?>[] {type},
            new InvocationHandler() {
                public Object invoke(Object self, Method m, Object[] args) {
                    switch (m.getName()) {
                        case "getName": return "extras";
                        case "getEClass": return SOA_NetworkPackage.eINSTANCE.getArtifactType();
                        case "getHandler": return proxy(EClassHandler.class);
                        case "includeSubclasses": return true;
                        case "getAccepts": return new String[] {"application/atom+xml"};
                        default: return null;
                    }
                }
            }));
    }
}
