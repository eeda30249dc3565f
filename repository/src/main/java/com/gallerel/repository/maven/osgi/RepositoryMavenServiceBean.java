/*
 * Exposes Maven repository indexing, search and dependency resolution as a Spring bean over an SOA
 * repository whose MavenRepository objects carry an index state. Setters supply the repository,
 * index directory and settings path; afterPropertiesSet then creates the Resolver, so it must run
 * before resolve. IndexThread moves a repository to INDEXING in one write transaction, builds the
 * index outside any transaction, then records READY with a timestamp or FAILED in a second one.
 * Indexing and search share one lazily built Maven2Indexer per repository id, held in the indices
 * map.
 */
package com.gallerel.repository.maven.osgi;

import com.gallerel.repository.maven.index.Maven2Indexer;
import com.gallerel.repository.maven.resolve.Resolver;
import com.gallerel.repository.maven.settings.MavenServiceSettings;
import com.gallerel.soa.model.IndexStates;
import com.gallerel.soa.model.MavenRepository;
import com.gallerel.soa.model.SOA_NetworkPackage;
import com.gallerel.soa.repository.EMFUtil;
import com.gallerel.soa.repository.SOARepository;
import com.gallerel.soa.repository.SOARepositoryService;
import com.gallerel.soa.repository.TransactionData;
import com.gallerel.soa.repository.configuration.ConfigurationService;
import com.gallerel.soa.resourceset.ResourceSetQueryHandler;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.document.Document;
import org.apache.lucene.queryParser.ParseException;
import org.apache.maven.shared.dependency.tree.DependencyNode;
import org.codehaus.plexus.component.repository.exception.ComponentLookupException;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.springframework.beans.factory.InitializingBean;

public class RepositoryMavenServiceBean implements IRepositoryMavenService, InitializingBean {
    private static final Logger LOG = Logger.getLogger(RepositoryMavenServiceBean.class.getName());

    
    String configFile = System.getProperty(MavenServiceSettings.REPO_CONFIG_KEY);
    private String indexStorageDir;
    private String settingsPath;
    private ConfigurationService configurationService;
    
    private Resolver resolver;
    /**
     * Asynchronous index requests are dropped while threadCount exceeds this limit;
     * afterPropertiesSet resets threadCount to zero.
     */
    private int maxThreadCount = 1;
    private int threadCount;

    private SOARepository soaRepo;

    /**
     * Most recently started asynchronous IndexThread per repository guid, read by
     * waitForIndexThreadToFinish; a later request for the same guid replaces the earlier entry.
     */
    private Map<String, Thread> repoIndexThread = new ConcurrentHashMap<String, Thread>();
    
    /**
     * Indexers by repository id in a plain HashMap, so every access in this class goes through
     * synchronized (indices).
     */
    private Map<String, Maven2Indexer> indices = new HashMap<String, Maven2Indexer>();


    /**
     * Either this or setSOARepository sets soaRepo; whichever is called last wins.
     */
    public void setRepositoryService(SOARepositoryService repositoryService) {
        soaRepo = repositoryService.getRepository();
        LOG.log(Level.FINE, "SOARepository: {0}", soaRepo);
    }

    public void setSOARepository(SOARepository soaRepository) {
        LOG.fine("Setting the repository explicitly");
        soaRepo = soaRepository;
    }

    public void setIndexDestinationDir(String indexDir) {
        indexStorageDir = indexDir;
    }
    public ConfigurationService getConfigurationService() {
        return configurationService;
    }

    public void setConfigurationService(ConfigurationService configurationService) {
        this.configurationService = configurationService;
        LOG.log(Level.FINE, "configurationService: {0}", configurationService);
        // Overwrites any directory set earlier through setIndexDestinationDir, so the order of
        // these two setters decides which index location is used.
        indexStorageDir = configurationService.getConfiguration().get(MavenServiceSettings.INDEX_DIRECTORY_KEY);
        settingsPath = configurationService.getConfiguration().get(MavenServiceSettings.MAVEN_SETTINGS_LOCATION_KEY);
    }

    /**
     * Called by Spring once the setters have run; resolve depends on the resolver created here.
     * The reset of stale INDEXING states happens only when a repository was injected, and all of
     * it goes into one write transaction.
     */
    public void afterPropertiesSet() throws Exception {
        resolver  = new Resolver();
        threadCount = 0;
        
        // maven repos still marked as indexing at startup cannot finish
        // that index, so mark them as failed.
        if (soaRepo != null) {
            List<EObject> mvnReposEobjs = 
                ResourceSetQueryHandler.executeQuery(
                                                     soaRepo.getResourceSet(), 
                                                     SOA_NetworkPackage.eINSTANCE.getMavenRepository(),
                                                     true);


            TransactionData txData = 
                    new TransactionData("Internal", "internal");
            soaRepo.startWrite(txData);
            // Set only after the loop completes, so an exception inside it makes endWrite receive
            // false.
            boolean txPassed = false;
            try {
                for (EObject eobject : mvnReposEobjs) {
                    MavenRepository mavenRepo = (MavenRepository)eobject;
                    if (mavenRepo.getIndexState() == IndexStates.INDEXING) {
                        mavenRepo.setIndexState(IndexStates.FAILED);
                    }
                }                        
                txPassed = true;
            } finally {
                soaRepo.endWrite(txPassed);
            }
        }
    }

    public void shutdown() {
        synchronized (indices) {
            // Each indexer is removed from the map before it is closed, and a failing close is
            // swallowed so the remaining indexers still get closed.
            for (Iterator<Maven2Indexer> it = indices.values().iterator(); it.hasNext();) {
                Maven2Indexer indexer = it.next();
                it.remove();
                try {
                    indexer.close();
                } catch (IOException e) {
                }
            }                
        }
        
    }

    /**
     * Delegates to the Resolver with the settings path, which stays null when
     * setConfigurationService was never called and then makes the Resolver use default Maven
     * settings. A failed component lookup is logged and turns into a null result.
     */
    public DependencyNode resolve(String groupid,
                                  String artifactId,
                                  String version,
                                  String scope,
                                  List<MavenRepository> mavenRepos) throws ParseException, IOException {
        try {
            return resolver.resolve(settingsPath, 
                                    groupid, 
                                    artifactId, 
                                    version,
                                    scope,
                                    mavenRepos);
        } catch (ComponentLookupException e) {
            LOG.log(Level.WARNING, "Unable to resolve artifact", e);
            return null;
        }
    }

    /**
     * Returns at once when no asynchronous index was started for the guid; otherwise blocks until
     * that thread ends, which is immediate if it already finished. On interruption the flag is
     * restored so callers can still see it.
     */
    public void waitForIndexThreadToFinish(String guid) {
        Thread indexThread = repoIndexThread.get(guid);
        if (indexThread == null) {
            return;
        }
        try {
            indexThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
    }
    
    public void index(String userId, String ssoToken, String mavenRepoGuid, boolean asynchronous)
        throws ParseException {
        index(userId, ssoToken, mavenRepoGuid, null, asynchronous);
    }
    
    public void index(String userId, String ssoToken, String mavenRepoGuid,
                      String specifiedDir, boolean asynchronous)
        throws ParseException {
        // A dropped asynchronous request returns silently with the repository state unchanged;
        // synchronous requests are never dropped.
        if (asynchronous && threadCount > maxThreadCount) {
            return; 
        }
        IndexThread indexThread = 
                new IndexThread(new TransactionData(userId, ssoToken), mavenRepoGuid, specifiedDir);
        if (asynchronous) {
            // Registered before start so waitForIndexThreadToFinish can find it as soon as index
            // returns.
            repoIndexThread.put(mavenRepoGuid, indexThread);
            indexThread.start();
        } else {
            // Calling run() directly indexes on the caller's thread before returning, and the
            // thread is not registered in repoIndexThread.
            indexThread.run();
        }
    }

    public Iterator<Document> search(String query, MavenRepository mavenRepo) {
        // Only a repository in READY state is searched; any other state, and any exception from
        // building or querying the index, yields null rather than an empty iterator.
        if (mavenRepo.getIndexState().equals(IndexStates.READY)) {
            LOG.log(Level.INFO,"Querying being passed executed: " + query);
            try {
                return getSearchIndex(mavenRepo.getId()).queryIndex(query);
            } catch (Exception e) {
                LOG.log(Level.WARNING,"Exception while searching index", e);
                return null;
            }
        }
        return null;
    }

    /**
     * Creates and caches the indexer on first use under indexStorageDir plus the id, e.g.
     * directory /data/idx and id abc give /data/idx/abc. The lock makes concurrent callers for one
     * id share one instance.
     */
    public Maven2Indexer getSearchIndex(String id) throws IOException {
        synchronized (indices) {
            Maven2Indexer index = indices.get(id);
            if (index == null) {
                // need to create a new index for this maven reposistory
                index = new Maven2Indexer(indexStorageDir + "/" + id, settingsPath);
                indices.put(id, index);
            }
            return index;        
        }
    }
    
    private class IndexThread extends Thread {
        private String mavenRepositoryGuid;
        private TransactionData trnsData;
        private String specificDirToIndex;
        
        public IndexThread(TransactionData td, String guid, String specificDir) {
            mavenRepositoryGuid = guid;
            trnsData = td;
            specificDirToIndex = specificDir;
        }
        
        /**
         * Loads the repository through an EMF proxy URI built from the MavenRepository class and
         * the guid; a missing object or an IOException gives null, which makes run return without
         * changing anything.
         */
        protected MavenRepository getMavenRepo(String id) {
            EClass eclass = SOA_NetworkPackage.eINSTANCE.getMavenRepository();
            URI uri = EMFUtil.getProxyURI(eclass, id);

            try {
                MavenRepository ret = (MavenRepository) 
                        soaRepo.getResourceSet().getEObject(uri, true);
                if (ret == null) {
                    LOG.log(Level.WARNING, "Unable to load maven repo " + id);
                }
                return ret;
            } catch (IOException e) {
                LOG.log(Level.WARNING, "Unable to load maven repo " + id, e);
                return null;
            }
        }
        public void run() {
            LOG.log(Level.FINE,"Running Index");
            MavenRepository mvnRepo = getMavenRepo(mavenRepositoryGuid);

            if (mvnRepo == null) {
                return;
            }
            
            boolean txPassed = false;
            soaRepo.startWrite(trnsData);
            try {
                // The check and the switch to INDEXING share one write transaction, so a
                // repository already at INDEXING is skipped; that early return leaves txPassed
                // false, so endWrite receives false.
                if (mvnRepo.getIndexState().equals(IndexStates.INDEXING)) {
                    LOG.info("Maven repo index already in progress");
                    return;
                }
            
                mvnRepo.setIndexState(IndexStates.INDEXING);
                txPassed = true;
            } finally {
                soaRepo.endWrite(txPassed);
            }
            
            boolean indexPassed = false;
            try {
                // Runs outside any write transaction; every exception counts as a failed index.
                getSearchIndex(mvnRepo.getId()).index(mvnRepo, specificDirToIndex);
                indexPassed = true;
            } catch (Exception e) {
                LOG.log(Level.WARNING, "Unable to index maven repository", e);
            } finally {
                // Reset because the first transaction left it true; this closing transaction uses
                // internal credentials rather than the caller's and runs whether indexing passed
                // or threw.
                txPassed = false;
                TransactionData stopTrans = new TransactionData("Internal", "internal");
                soaRepo.startWrite(stopTrans);
                try {
                    if (indexPassed) {
                        mvnRepo.setIndexState(IndexStates.READY);
                        mvnRepo.setLastIndexed(new Timestamp(new Date().getTime()));
                    } else {
                        mvnRepo.setIndexState(IndexStates.FAILED);
                    }
                    txPassed = true;
                } finally {
                    soaRepo.endWrite(txPassed);
                }
            }
        }
    }
}
