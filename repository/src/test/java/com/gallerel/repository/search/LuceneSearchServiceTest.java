/*
 * Checks that LuceneSearchService keeps its index in step with committed repository writes, and
 * that searching leaves no open file handles behind. Before each test, one in-memory
 * ConfigurationService points both SOARepositoryImpl and the search service at a fresh Derby
 * database and index directory under a temporary folder. The repository is closed after each test.
 * The first test creates, renames and removes an artifact in separate write transactions,
 * searching after each commit, and ends by opening the index directly with Lucene. The second test
 * counts the process's open file descriptors around repeated searches.
 */
package com.gallerel.repository.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.gallerel.soa.model.Artifact;
import com.gallerel.soa.model.SOA_NetworkFactory;
import com.gallerel.soa.model.security.SecurityPackage;
import com.gallerel.soa.repository.EMFUtil;
import com.gallerel.soa.repository.TransactionData;
import com.gallerel.soa.repository.configuration.ConfigurationService;
import com.gallerel.soa.repository.impl.SOARepositoryImpl;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermQuery;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The search index follows the repository's committed changes.
 */
public class LuceneSearchServiceTest {

    private static final TransactionData ADMIN = new TransactionData("admin", "token");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private SOARepositoryImpl repo;

    private LuceneSearchService search;

    @Before
    public void start() throws Exception {
        // Sends Derby's error log into the temporary folder, so each run leaves nothing in the
        // working directory.
        System.setProperty("derby.stream.error.file", new File(tmp.getRoot(), "derby.log").getPath());
        final Map<String, String> config = new HashMap<String, String>();
        config.put("database.url", "jdbc:derby:" + new File(tmp.getRoot(), "db").getPath());
        config.put("search.index.dir", new File(tmp.getRoot(), "index").getPath());
        ConfigurationService configuration = new ConfigurationService() {
            public Map<String, String> getConfiguration() {
                return config;
            }
        };
        repo = new SOARepositoryImpl(configuration);
        search = new LuceneSearchService();
        search.setConfigurationService(configuration);
        search.setSOARepository(repo);
        // The search service is usable only after its configuration and repository are set and
        // this call is made.
        search.afterPropertiesSet();
    }

    @After
    public void stop() {
        repo.close();
    }

    @Test
    public void searchFindsExistingCreatedAndChangedObjectsAndNoLongerDeletedOnes() throws Exception {
        // Objects that were in the repository before any write must already be searchable: the one
        // user with this id is the only hit for the field query.
        assertEquals(Collections.singletonList(repo.getEObject(EMFUtil.getProxyURI(SecurityPackage.Literals.USER,
                "User-ee867ab3-2b7c-48a2-bb73-f088da067004"), true)), search.search("userid:admin"));

        repo.startWrite(ADMIN);
        Artifact artifact = SOA_NetworkFactory.eINSTANCE.createArtifact();
        artifact.setName("depot widget");
        repo.persist(artifact);
        // Passing true commits the transaction; the search is expected to see the new name only
        // after that commit.
        repo.endWrite(true);
        assertEquals(Collections.singletonList(artifact), search.search("widget"));

        repo.startWrite(ADMIN);
        // The artifact is already persisted, so changing it inside a write transaction is enough
        // to update the index.
        artifact.setName("depot gadget");
        repo.endWrite(true);
        assertEquals(Collections.singletonList(artifact), search.search("gadget"));
        // The old word must no longer match, which shows the index replaces the artifact's
        // document instead of adding a second one.
        assertTrue(search.search("widget").isEmpty());

        repo.startWrite(ADMIN);
        // Removing the object from its resource's contents is how the deletion is made.
        artifact.eResource().getContents().remove(artifact);
        repo.endWrite(true);
        assertTrue(search.search("gadget").isEmpty());
        // Reads the index files directly, bypassing the service, to prove the deleted object's
        // documents are gone from the index and not merely filtered out of results.
        IndexSearcher index = new IndexSearcher(new File(tmp.getRoot(), "index").getPath());
        assertEquals("documents of the deleted object", 0,
                     index.search(new TermQuery(new Term("name", "gadget")), null, 1).totalHits);
        index.close();
    }

    @Test
    public void searchesLeaveNoIndexFileOpen() throws Exception {
        // A first search opens whatever the service keeps open lazily, so those files are already
        // counted in the baseline.
        search.search("userid:admin");
        // Lists the descriptors of this process through the Linux proc file system.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 20; i++) {
            assertTrue(search.search("").isEmpty());
            // An unparseable query; its result is not checked, and the call must only leave no
            // file open.
            search.search("name:(");
            assertTrue(search.search("nosuchword").isEmpty());
        }
        // Sixty searches may add fewer than ten descriptors, a margin for unrelated files the JVM
        // opens meanwhile.
        assertTrue(new File("/proc/self/fd").list().length < open + 10);
    }
}
