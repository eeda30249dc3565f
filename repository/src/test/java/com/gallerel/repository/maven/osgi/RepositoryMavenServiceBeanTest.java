package com.gallerel.repository.maven.osgi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.gallerel.repository.event.DataChangeAdapter;
import com.gallerel.repository.event.DataChangeEventObserver;
import com.gallerel.repository.index.taskservice.SpiderTaskService;
import com.gallerel.repository.maven.FileMavenRepository;
import com.gallerel.soa.model.IndexStates;
import com.gallerel.soa.model.MavenRepository;
import com.gallerel.soa.model.SOA_NetworkFactory;
import com.gallerel.soa.model.events.DataChangeEvent;
import com.gallerel.soa.model.events.DataChangeFieldDelta;
import com.gallerel.soa.repository.TransactionData;
import com.gallerel.soa.repository.configuration.ConfigurationService;
import com.gallerel.soa.repository.impl.SOARepositoryImpl;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.maven.embedder.MavenEmbedderException;
import org.apache.maven.shared.dependency.tree.DependencyNode;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Indexing, searching and resolving a file:// Maven repository made by the test,
 * with the repository as the start creates it.
 */
public class RepositoryMavenServiceBeanTest {

    /**
     * The same user and token are passed again as separate strings to task.run and bean.index.
     */
    private static final TransactionData ADMIN = new TransactionData("admin", "token");

    /** The index states committed, as "guid=state". */
    private static final List<String> STATES = new ArrayList<String>();

    static {
        // Registered once per class load and never removed, on the adapter the whole process
        // shares; it appends 'guid=state' for each update of an indexState field on any
        // repository.
        DataChangeAdapter.getInstance().registerObserver(new DataChangeEventObserver() {
            public void dataChanged(DataChangeEvent event) {
                for (DataChangeFieldDelta delta : event.getUpdatedFields()) {
                    if ("indexState".equals(delta.getFieldDesc().getName())) {
                        STATES.add(event.getTargetGuid() + "=" + delta.getNewValue());
                    }
                }
            }
        });
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private FileMavenRepository files;

    private SOARepositoryImpl repo;

    private MavenRepository mavenRepo;

    private MavenRepository leftIndexing;

    private RepositoryMavenServiceBean bean;

    @Before
    public void start() throws Exception {
        System.setProperty("derby.stream.error.file", new File(tmp.getRoot(), "derby.log").getPath());
        files = new FileMavenRepository(tmp.newFolder("maven"));
        final Map<String, String> config = new HashMap<String, String>();
        // A new database folder for each test, so each test starts from an empty repository.
        config.put("database.url", "jdbc:derby:" + new File(tmp.getRoot(), "db").getPath());
        config.put("spider.index.dir", new File(tmp.getRoot(), "spider").getPath());
        config.put("maven.settings", files.settings.getPath());
        ConfigurationService configuration = new ConfigurationService() {
            public Map<String, String> getConfiguration() {
                return config;
            }
        };
        repo = new SOARepositoryImpl(configuration);
        repo.startWrite(ADMIN);
        mavenRepo = addMavenRepository("local");
        leftIndexing = addMavenRepository("interrupted");
        leftIndexing.setIndexState(IndexStates.INDEXING);
        repo.endWrite(true);
        // The INDEXING state is committed before the bean exists; clearing STATES here keeps only
        // what the bean does afterwards.
        STATES.clear();

        bean = new RepositoryMavenServiceBean();
        bean.setConfigurationService(configuration);
        bean.setSOARepository(repo);
        // Starting the bean turns the repository left in INDEXING into FAILED, as the first test
        // shows, before any test body runs.
        bean.afterPropertiesSet();
    }

    private MavenRepository addMavenRepository(String id) {
        MavenRepository mr = SOA_NetworkFactory.eINSTANCE.createMavenRepository();
        mr.setName(id + " Repository");
        mr.setId(id);
        mr.setUrl(files.getUrl());
        repo.persist(mr);
        return mr;
    }

    @After
    public void stop() {
        // The bean is shut down before the repository it writes to is closed.
        bean.shutdown();
        repo.close();
    }

    @Test
    public void aRepositoryLeftIndexingFailsAtStartAndIsNotSearched() {
        // Only the interrupted repository changes state at start; the other was never indexing and
        // does not appear in STATES.
        assertEquals(Arrays.asList(leftIndexing.getGuid() + "=FAILED"), STATES);
        assertEquals(IndexStates.FAILED, leftIndexing.getIndexState());
        // A repository whose indexing failed gives null from search, not an empty iterator.
        assertNull(bean.search("lib", leftIndexing));
    }

    @Test
    public void spiderTaskIndexesTheRepositoryAndItsArtifactsAreFound() throws Exception {
        // Cleared again because STATES is static; the entries made when the bean started are not
        // part of this check.
        STATES.clear();
        SpiderTaskService task = new SpiderTaskService();
        task.setMavenService(bean);
        task.run("admin", "token", mavenRepo.getGuid());

        // Indexing commits INDEXING first and READY when it is done, as two separate changes.
        assertEquals(Arrays.asList(mavenRepo.getGuid() + "=INDEXING", mavenRepo.getGuid() + "=READY"), STATES);
        assertNotNull(mavenRepo.getLastIndexed());
        assertEquals(Arrays.asList("lib-b"), artifactIds(bean.search("artifactId:lib-b", mavenRepo)));
        // A groupId query finds the three artifacts the helper wrote; sorting removes the order of
        // search hits.
        assertEquals(Arrays.asList("lib-a", "lib-b", "lib-c"), artifactIds(bean.search("groupId:com.example", mavenRepo)));
    }

    @Test
    public void pomsWithoutVersionOrGroupIdAreIndexedWithThoseOfTheirFolders() throws Exception {
        // The first pom has no version and the second no groupId, so the expected 2.5 and org.acme
        // come from the folders 'tools/2.5' and 'org/acme'.
        addPom("org/acme/tools/2.5/tools-2.5", "<groupId>org.acme</groupId><artifactId>tools</artifactId>");
        addPom("org/acme/widget/3.1/widget-3.1", "<artifactId>widget</artifactId><version>3.1</version>");
        // The search right after this relies on index having finished when it returns.
        bean.index("admin", "token", mavenRepo.getGuid(), false);

        List<String> found = new ArrayList<String>();
        for (Iterator<org.apache.lucene.document.Document> docs = bean.search("groupId:org.acme", mavenRepo);
             docs.hasNext();) {
            org.apache.lucene.document.Document doc = docs.next();
            found.add(doc.get("groupId") + ":" + doc.get("artifactId") + ":" + doc.get("version"));
        }
        Collections.sort(found);
        assertEquals(Arrays.asList("org.acme:tools:2.5", "org.acme:widget:3.1"), found);
    }

    @Test
    public void resolveGivesTheDependencyTreeWithTheRepositoryOfEachArtifact() throws Exception {
        DependencyNode root = bean.resolve(FileMavenRepository.GROUP_ID, "lib-a", "1.0", null,
                                           Collections.singletonList(mavenRepo));
        List<String> tree = new ArrayList<String>();
        // Follows the first child at each level, which walks the single chain lib-a, lib-b, lib-c,
        // system jar; the root is a generated project with null scope that depends on lib-a.
        for (DependencyNode node = root; node != null;
             node = node.getChildren().isEmpty() ? null : (DependencyNode) node.getChildren().get(0)) {
            tree.add(node.getArtifact().getArtifactId() + ":" + node.getArtifact().getScope());
        }
        assertEquals(Arrays.asList("it-depo-resolve:null", "lib-a:compile", "lib-b:compile", "lib-c:compile",
                                   "system:system"), tree);
        // The root's first child is lib-a and its first child is lib-b; the download URL joins the
        // remote URL with the Maven 2 path group/artifact/version/file.
        DependencyNode libB = (DependencyNode) ((DependencyNode) root.getChildren().get(0)).getChildren().get(0);
        assertEquals(files.getUrl() + "com/example/lib-b/1.0/lib-b-1.0.jar", libB.getArtifact().getDownloadUrl());
        assertTrue(libB.getArtifact().isResolved());
    }

    @Test
    public void resolveWithSettingsMavenCannotStartWithFailsWithTheCause() throws Exception {
        // an active proxy without a host
        Files.write(files.settings.toPath(), ("<settings><proxies><proxy><active>true</active><protocol>http</protocol>"
                                              + "<port>8080</port></proxy></proxies></settings>").getBytes("UTF-8"));
        // An active proxy without a host stops the embedder; resolve must wrap its
        // MavenEmbedderException in an IOException, and fail() catches a resolve that succeeds
        // anyway.
        try {
            bean.resolve(FileMavenRepository.GROUP_ID, "lib-a", "1.0", null, Collections.singletonList(mavenRepo));
            fail();
        } catch (IOException e) {
            assertTrue(e.getCause() instanceof MavenEmbedderException);
        }
    }

    /**
     * Writes a minimal pom with the given coordinates under the remote folder and an empty jar
     * beside it; path is the file path without its extension.
     */
    private void addPom(String path, String coordinates) throws IOException {
        File pom = new File(files.remote, path + ".pom");
        pom.getParentFile().mkdirs();
        Files.write(pom.toPath(), ("<project><modelVersion>4.0.0</modelVersion>" + coordinates
                                   + "<packaging>jar</packaging></project>").getBytes("UTF-8"));
        Files.write(new File(files.remote, path + ".jar").toPath(), new byte[0]);
    }

    /**
     * Sorted so the assertions do not depend on the order of search hits.
     */
    private static List<String> artifactIds(Iterator<org.apache.lucene.document.Document> docs) {
        List<String> ids = new ArrayList<String>();
        while (docs.hasNext()) {
            ids.add(docs.next().get("artifactId"));
        }
        Collections.sort(ids);
        return ids;
    }
}
