package com.gallerel.repository.rest.rt.osgi;

import com.gallerel.repository.event.DataChangeAdapter;
import com.gallerel.repository.index.taskservice.SpiderTaskService;
import com.gallerel.repository.maven.osgi.RepositoryMavenServiceBean;
import com.gallerel.repository.notification.NotificationEngine;
import com.gallerel.repository.rest.osgi.RESTCollectionService;
import com.gallerel.repository.search.LuceneSearchService;
import com.gallerel.repository.stubs.JettyHttpService;
import com.gallerel.repository.taskservice.TaskService;
import com.gallerel.soa.repository.configuration.ConfigurationService;
import com.gallerel.soa.repository.configuration.PropertiesConfigurationService;
import com.gallerel.soa.repository.impl.SOARepositoryImpl;
import com.gallerel.soa.repository.impl.SOARepositoryServiceImpl;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.apache.felix.framework.FrameworkFactory;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;

/**
 * Starts the FUSE Depot.
 * <p>
 * Does the part that the OSGi container and Spring DM played for the
 * shipped bundles, and no more: reads the configuration file given as
 * the only argument, creates the repository, security, search,
 * notification and Maven services, and hands them to the
 * {@link RestServiceBean}, which registers the Atom servlet with the HTTP
 * service. The {@code BundleContext} is that of an embedded Apache Felix
 * framework; {@link RESTCollectionService}s registered there are bound to
 * the REST service bean as Spring DM's listener did. The HTTP service is
 * the Jetty stand-in of the stubs module, on the port of the
 * {@code http.port} key (8080 by default).
 */
public final class DepotMain {

    private static final Logger LOG = Logger.getLogger(DepotMain.class.getName());

    private final SOARepositoryImpl repository;
    private final Framework framework;
    private final File frameworkStorage;
    private final JettyHttpService httpService;
    private final NotificationEngine notificationEngine;
    private final RepositoryMavenServiceBean mavenService;

    /**
     * Starts the server and leaves it running; it stops when the program
     * is ended.
     *
     * @param args the path of the configuration file
     */
    public static void main(String[] args) throws Exception {
        // Exits with status 2 before anything is started.
        if (args.length != 1) {
            LOG.severe("Usage: DepotMain CONFIGURATION_FILE");
            System.exit(2);
        }
        final DepotMain depot = new DepotMain(args[0]);
        // main returns right after startup. This hook is what stops the services when the JVM
        // ends.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                depot.stop();
            }
        });
    }

    /**
     * Starts all services of the server.
     *
     * @param configFile the path of the configuration file (a properties file)
     */
    public DepotMain(String configFile) throws Exception {
        ConfigurationService configService = new PropertiesConfigurationService(configFile);
        Map<String, String> config = configService.getConfiguration();
        // The repository is created first because the search, notification, Maven and REST
        // services all take it.
        repository = new SOARepositoryImpl(configService);

        Map<String, String> felixConfig = new HashMap<String, String>();
        // Felix keeps its storage in a fresh temporary directory, which stop() deletes again.
        frameworkStorage = Files.createTempDirectory("depot-felix").toFile();
        felixConfig.put(Constants.FRAMEWORK_STORAGE, frameworkStorage.getPath());
        framework = new FrameworkFactory().newFramework(felixConfig);
        framework.start();
        BundleContext bundleContext = framework.getBundleContext();

        String port = config.get("http.port");
        // A non-numeric http.port makes startup fail with NumberFormatException.
        httpService = new JettyHttpService(port == null ? 8080 : Integer.parseInt(port));

        LuceneSearchService searchService = new LuceneSearchService();
        searchService.setConfigurationService(configService);
        searchService.setSOARepository(repository);
        searchService.afterPropertiesSet();

        notificationEngine = new NotificationEngine(repository);
        notificationEngine.start(config);
        // The observer is registered only after the engine has started. stop() unregisters it
        // before stopping the engine.
        DataChangeAdapter.getInstance().registerObserver(notificationEngine);

        mavenService = new RepositoryMavenServiceBean();
        mavenService.setConfigurationService(configService);
        mavenService.setSOARepository(repository);
        mavenService.afterPropertiesSet();
        SpiderTaskService spiderTaskService = new SpiderTaskService();
        spiderTaskService.setMavenService(mavenService);
        // a service of the framework, as the bundle exported it, for whoever runs tasks
        bundleContext.registerService(TaskService.class, spiderTaskService, null);

        ModelCollectionServiceFactory collectionServiceFactory = new ModelCollectionServiceFactory();
        collectionServiceFactory.setBundleContext(bundleContext);
        collectionServiceFactory.afterPropertiesSet();

        final RestServiceBean restService = new RestServiceBean();
        restService.setBundleContext(bundleContext);
        restService.setConfigurationService(configService);
        SOARepositoryServiceImpl repositoryService = new SOARepositoryServiceImpl(repository);
        repositoryService.setSearchService(searchService);
        restService.setRepositoryService(repositoryService);
        restService.setHttpService(httpService);
        restService.setMavenSpiderService(mavenService);
        restService.setTaskServices(Collections.<TaskService>singleton(spiderTaskService));
        // afterPropertiesSet runs once every setter has been called. Collection services are bound
        // after it, and HTTP starts last so no request arrives before they are in place.
        restService.afterPropertiesSet();
        bindCollectionServices(bundleContext, restService);
        httpService.start();
        LOG.info("FUSE Depot started on port " + httpService.getPort());
    }

    /**
     * Hands the REST collection services registered in the framework, now
     * and later, to the REST service bean, as Spring DM's
     * {@code OsgiServiceLifecycleListener} did.
     */
    private static void bindCollectionServices(final BundleContext bc, final RestServiceBean restService)
            throws Exception {
        String name = RESTCollectionService.class.getName();
        // The listener is added before existing services are listed, so none registered in between
        // is missed. A service seen by both may be bound twice.
        bc.addServiceListener(new ServiceListener() {
            public void serviceChanged(ServiceEvent event) {
                ServiceReference<?> ref = event.getServiceReference();
                try {
                    if (event.getType() == ServiceEvent.REGISTERED) {
                        // bind and unbind get null for their second argument.
                        restService.bind(bc.getService(ref), null);
                    } else if (event.getType() == ServiceEvent.UNREGISTERING) {
                        // During UNREGISTERING the service can still be fetched from the context.
                        restService.unbind(bc.getService(ref), null);
                    }
                } catch (Exception e) {
                    // A failing bind is only logged, so the listener stays in place for later
                    // events.
                    LOG.severe("Cannot bind REST collection service: " + e);
                }
            }
        }, "(" + Constants.OBJECTCLASS + "=" + name + ")");
        ServiceReference<?>[] refs = bc.getServiceReferences(name, null);
        // getServiceReferences returns null, not an empty array, when nothing matches.
        for (int i = 0; refs != null && i < refs.length; i++) {
            restService.bind(bc.getService(refs[i]), null);
        }
    }

    /**
     * @return the context of the framework, where REST collection services are registered
     */
    BundleContext getBundleContext() {
        return framework.getBundleContext();
    }

    /**
     * @return the port that the HTTP service listens on
     */
    public int getPort() {
        return httpService.getPort();
    }

    /**
     * Stops the services that hold threads, files or the database.
     */
    public void stop() {
        // HTTP stops first so no request reaches services being stopped, and the repository closes
        // last since the others use it. Any exception skips every later step.
        try {
            httpService.stop();
            DataChangeAdapter.getInstance().unregisterObserver(notificationEngine);
            notificationEngine.stop();
            mavenService.shutdown();
            framework.stop();
            // 0 means wait without a time limit, so the storage is not deleted while Felix still
            // uses it.
            framework.waitForStop(0);
            delete(frameworkStorage);
            repository.close();
        } catch (Exception e) {
            LOG.warning("Error while stopping: " + e);
        }
        LOG.info("FUSE Depot stopped");
    }

    private static void delete(File file) {
        // listFiles gives null for a plain file, which ends the recursion. Delete results are
        // ignored.
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }
}
