/*
 * Builds and publishes the REST layer once Spring has injected the repository, HTTP, configuration
 * and Maven services and the bundle context. afterPropertiesSet runs init, which reads the
 * configuration, initializes the shared MediaStore, creates a RepositoryRESTAdapter and registers
 * it as an OSGi service, then wraps it in a RepositoryProvider and RepositoryServlet and registers
 * the servlet with the HTTP service. As a service lifecycle listener, bind and unbind then pass
 * RESTCollectionService instances to and from the adapter. Every setter must run before
 * afterPropertiesSet, because init reads the fields directly.
 */
package com.gallerel.repository.rest.rt.osgi;

import com.gallerel.repository.maven.osgi.IRepositoryMavenService;
import com.gallerel.repository.rest.osgi.RESTCollectionService;
import com.gallerel.repository.rest.rt.atom.ServerAtomEntryFactory;
import com.gallerel.repository.rest.rt.atom.ServerAtomFeedFactory;
import com.gallerel.repository.rest.rt.media.MediaStore;
import com.gallerel.repository.rest.rt.repo.RepositoryRESTAdapter;
import com.gallerel.repository.rest.rt.server.RESTAdapter;
import com.gallerel.repository.rest.rt.server.RESTProvider;
import com.gallerel.repository.rest.rt.server.RepositoryProvider;
import com.gallerel.repository.rest.rt.server.RepositoryServlet;
import com.gallerel.repository.taskservice.TaskService;
import com.gallerel.soa.repository.SOARepository;
import com.gallerel.soa.repository.SOARepositoryService;
import com.gallerel.soa.repository.configuration.ConfigurationService;
import com.gallerel.soa.repository.util.ExceptionHelper;
import com.gallerel.soa.search.SearchService;
import com.gallerel.soa.security.SecurityService;

import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Logger;

import org.osgi.framework.BundleContext;
import org.osgi.service.http.HttpService;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.osgi.context.BundleContextAware;
import org.springframework.osgi.service.importer.OsgiServiceLifecycleListener;

/**
 * Manages the lifetime of the FUSE Depot REST Adapter. 
 * <p>
 * This class intended to be constructed using the Spring 
 * framework and to be invoked when all the needed Services 
 * to construct the REST Adapter are available. 
 *   
 */
public class RestServiceBean implements InitializingBean, OsgiServiceLifecycleListener, BundleContextAware {

    private static final Logger LOG = Logger.getLogger(RestServiceBean.class.getName());
    
    /**
     * Null until initRESTAdapter runs; bind and unbind use it, so they depend on init having
     * finished.
     */
    RepositoryRESTAdapter restAdapter;
    
    private BundleContext bundleContext;
    
    private SOARepositoryService repositoryService;
    private HttpService httpService;
    private ConfigurationService configService;
    private IRepositoryMavenService mavenSpiderService;
    /**
     * Starts as an empty set, so getTaskServices returns a collection even if setTaskServices is
     * never called.
     */
    private Collection<TaskService> taskServices = Collections.emptySet();

    public IRepositoryMavenService getMavenSpiderService() {
        return mavenSpiderService;
    }

    public void setBundleContext(BundleContext bc) {
        this.bundleContext = bc;
    }

    public void setMavenSpiderService(IRepositoryMavenService mavenSpiderService) {
        LOG.fine("Spider service available");
        this.mavenSpiderService = mavenSpiderService;
    }

    public void setRepositoryService(SOARepositoryService repositoryService) {
        LOG.fine("Repository service available");
        this.repositoryService = repositoryService;
    }

    public void setHttpService(HttpService httpService) {
        LOG.fine("HTTP service available");
        this.httpService = httpService;
    }

    public void setConfigurationService(ConfigurationService c) {
        LOG.fine("Configuration service available");
        this.configService = c;
    }

    public Collection<TaskService> getTaskServices() {
        return taskServices;
    }

    public void setRestCollectionServices(Collection<RESTCollectionService> rcs) {

    }

    public void setTaskServices(Collection<TaskService> ts) {
        taskServices = ts;
    }
    
    public void afterPropertiesSet() throws Exception {
        init();

    }

    private void init() {
        LOG.fine("Initializing REST service");

        // configService must be set by now; each setting read below falls back to a default when
        // its key is absent.
        final Map<String, String> config = configService.getConfiguration();
        String servletAlias = config.get("atom.servlet.alias");
        if (servletAlias == null) {
            servletAlias = "/repository/atom";
        }
        LOG.info("Creating REST servlet using alias " + servletAlias);
        
        SOARepository soaRepo = null;
        // Any Throwable from getRepository is logged with its stack trace, and startup goes on
        // with a null repository, which is then passed to the adapter.
        try {
            soaRepo = repositoryService.getRepository();
        } catch (Throwable t) {
            LOG.severe("Got exception " + t + " trying to get SOA repository object");
            LOG.info(ExceptionHelper.getStackTraceAsString(t));
        }
        if (soaRepo == null) {
            LOG.severe("SOA Repository object is null");
        }

        SecurityService securityService = repositoryService.getSecurityService();
        // Only the exact string "true" turns security off; the null is then handed to both the
        // adapter and the provider.
        if ("true".equals(config.get("atom.insecure"))) {
            securityService = null;
        }

        // The default, media-store, is a relative path that File resolves against the process
        // working directory.
        String mediaStoreDir = config.get("media.store.dir");
        if (mediaStoreDir == null) {
            mediaStoreDir = "media-store";
        }
        // Replaces the MediaStore instance that the media operations get through getInstance.
        MediaStore.init(mediaStoreDir);
        
        SearchService searchService = repositoryService.getSearchService();
        
        // Must come before the provider is built, because the provider takes the restAdapter field
        // that this call assigns.
        initRESTAdapter(config, soaRepo, securityService, searchService);

        RepositoryProvider provider = new RepositoryProvider(restAdapter, 
                                                             securityService, 
                                                             new ServerAtomFeedFactory(), 
                                                             new ServerAtomEntryFactory(), 
                                                             servletAlias);

        RepositoryServlet servlet = new RepositoryServlet(provider);
        
        try {
            // A registration error, such as an alias already in use, is logged and not rethrown,
            // so the bean still finishes starting, though no servlet is registered.
            httpService.registerServlet(servletAlias, servlet, null, null);
            LOG.info("Registered REST servlet using alias " + servletAlias);
        } catch (Exception e) {
            LOG.severe("Failed to register REST servlet; exception " + e);
        }
    }

    /**
     * Passes this bean to the adapter and publishes the adapter under both the RESTAdapter and
     * RESTProvider names with empty properties; bundleContext must already be set.
     */
    void initRESTAdapter(Map<String, String> config, SOARepository soaRepo, SecurityService securityService, SearchService searchService) {
        restAdapter = new RepositoryRESTAdapter(soaRepo,
            securityService,
            searchService,
            config,
            mavenSpiderService,
            this);

        // register the REST Adapter as a provider
        bundleContext.registerService(new String[] {RESTAdapter.class.getName(),
            RESTProvider.class.getName()},
            restAdapter,
            new Hashtable<String, String> ());
    }

    public void bind(Object service, Map properties) throws Exception {
        // The service is cast to RESTCollectionService, so a service of any other type throws
        // ClassCastException here.
        restAdapter.registerCollectionService((RESTCollectionService) service);
    }

    public void unbind(Object service, Map properties) throws Exception {
        restAdapter.unregisterCollectionService((RESTCollectionService) service);
    }
}
