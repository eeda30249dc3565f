package com.gallerel.repository.rest.rt.osgi;

import static com.gallerel.repository.rest.rt.osgi.DepotProcess.entry;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.gallerel.repository.index.taskservice.SpiderTaskService;
import com.gallerel.repository.maven.FileMavenRepository;
import com.gallerel.repository.rest.rt.server.RESTProvider;
import com.gallerel.repository.taskservice.TaskService;
import com.gallerel.soa.model.IndexStates;
import com.gallerel.soa.model.MavenRepository;
import com.gallerel.soa.model.SOA_NetworkFactory;
import com.gallerel.soa.repository.SOARepository;
import com.gallerel.soa.repository.TransactionData;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.BundleContext;

/**
 * The Maven jobs of the REST API against the running server, with a
 * file:// Maven repository made by the test (lib-a -> lib-b -> lib-c -> a system jar)
 * whose settings.xml keeps the server off the network and off ~/.m2.
 */
public class MavenServerTest extends RunningServerTest {

    /**
     * Its settings file is handed to each server started here as maven.settings, and its URL is
     * the one registered and searched.
     */
    private static FileMavenRepository files;

    /** The guid of the server's entry of the Maven repository. */
    private static String guid;

    /**
     * Having the inherited start's name, this one shadows it, so JUnit runs only this start and
     * the data folder is made once; the inherited stop still ends the server.
     */
    @BeforeClass
    public static void start() throws Exception {
        files = new FileMavenRepository(tmp.newFolder("maven"));
        server = new DepotProcess(tmp.newFolder("data"), false, "maven.settings", files.settings.getPath());
        String created = server.call("POST", "/mavenrepositories",
                                     entry("name", "Local", "id", "local", "url", files.getUrl().toString()), 201);
        guid = first(created, "name=\"guid\"[^>]*>([^<]+)<");
    }

    /** spiderAction indexes the repository of a mavenrepositories entry, whose artifacts mavenreposearch then finds. */
    @Test
    public void spiderActionIndexesTheRepositoryAndMavenRepoSearchFindsItsArtifacts() throws Exception {
        assertTrue(server.call("GET", "/spiderAction?mavenRepoGuid=nosuchguid", null, 200)
                         .contains(">not a valid repository<"));
        assertTrue(server.call("GET", "/spiderAction?mavenRepoGuid=" + guid, null, 200).contains(">successful<"));
        // The path is the guid after its first hyphen: a guid "Kind-42" gives
        // "/mavenrepositories/42".
        String path = "/mavenrepositories/" + guid.substring(guid.indexOf('-') + 1);
        String indexed = "name=\"lastIndexed\"[^>]*>2";
        String repo = server.call("GET", path, null, 200);
        // Polls every 200 ms for up to 60 s until lastIndexed holds a value starting with the
        // digit 2; the assert below then shows the last body if time ran out.
        for (long end = System.currentTimeMillis() + 60000; !has(repo, indexed) && System.currentTimeMillis() < end;) {
            Thread.sleep(200);
            repo = server.call("GET", path, null, 200);
        }
        assertTrue(repo, has(repo, indexed) && has(repo, "name=\"indexState\"[^>]*>READY<"));

        assertEquals("[lib-a, lib-b, lib-c]", found("lib", null));
        String libB = server.call("GET", "/mavenreposearch?search=artifactId:lib-b", null, 200);
        assertEquals("[lib-b]", names(libB, "name").toString());
        // The hit carries the jar's URL: the repository URL followed by the Maven layout of group
        // path, artifact, version and file name.
        assertTrue(libB.contains(">" + files.getUrl() + "com/example/lib-b/1.0/lib-b-1.0.jar<"));
        assertEquals("[lib-a, lib-b, lib-c]", found("groupId:com.example AND version:1.0", guid));
        assertEquals("[]", found("lib", "MavenRepository-other"));
    }

    /** artifactResolve gives an artifact and its dependencies, which POSTed to artifacts are created. */
    @Test
    public void artifactResolveGivesTheDependenciesWhichPostedToArtifactsAreCreated() throws Exception {
        String resolve = "/artifactResolve?groupId=com.example&artifactId=lib-a&version=1.0&dependScope=compile";
        String tree = server.call("GET", resolve, null, 200);
        assertEquals("[lib-a, lib-b, lib-c, system]", names(tree, "name").toString());
        // Each pair is a resource name and the text of one of its dependsIDs references, so the
        // chain reads lib-a, lib-b, lib-c, system.
        assertEquals("[lib-a>lib-b, lib-b>lib-c, lib-c>system]", links(tree, "dependsIDs"));
        assertTrue(tree.contains(">" + files.getUrl() + "com/example/lib-c/1.0/lib-c-1.0.jar<"));

        // Posting the resolved feed as it is creates the four artifacts, whose dependsIDs come
        // back as depends references.
        String created = server.call("POST", "/artifacts", tree, 201);
        assertEquals("[lib-a>lib-b, lib-b>lib-c, lib-c>system]", links(created, "depends"));
        assertEquals(4, names(created, "guid").size());
        // A second resolve must carry the same four guids as the artifacts just created.
        assertEquals(names(created, "guid"), names(server.call("GET", resolve, null, 200), "guid"));
    }

    /** The start offers SpiderTaskService, which the taskservices collection lists and which indexes when run. */
    @Test
    public void taskServicesListTheSpiderTaskServiceWhichIndexesWhenRun() throws Exception {
        // Insecure and with port 0 configured; the URL below uses getPort() instead.
        DepotMain depot = new DepotMain(DepotProcess.config(tmp.newFolder("task"), 0, true,
                "maven.settings", files.settings.getPath()).getPath());
        try {
            String list;
            try (InputStream in = new URL("http://localhost:" + depot.getPort() + "/repository/atom/taskservices").openStream()) {
                // A Scanner delimited by \A, the start of input, returns the whole stream as one
                // token.
                list = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            }
            BundleContext bc = depot.getBundleContext();
            // The cast at run below needs the TaskService that the registry hands out here to be a
            // SpiderTaskService.
            TaskService task = bc.getService(bc.getServiceReference(TaskService.class));
            assertTrue(list.contains("<attribute name=\"typeid\" type=\"xsd:normalizedString\">"
                                     + task.getTaskTypeID() + "<"));

            SOARepository repo = bc.getService(bc.getServiceReference(RESTProvider.class)).getRepository();
            MavenRepository mavenRepo = SOA_NetworkFactory.eINSTANCE.createMavenRepository();
            mavenRepo.setId("tasks");
            mavenRepo.setUrl(files.getUrl());
            // The repository is persisted within a write opened and closed as admin before the
            // task is given its guid.
            repo.startWrite(new TransactionData("admin", null));
            repo.persist(mavenRepo);
            repo.endWrite(true);
            ((SpiderTaskService) task).run("admin", null, mavenRepo.getGuid());
            // run is called directly, and these asserts expect indexing to be finished on its
            // return.
            assertEquals(IndexStates.READY, mavenRepo.getIndexState());
            assertNotNull(mavenRepo.getLastIndexed());
        } finally {
            depot.stop();
        }
    }

    /** The names of the artifacts that mavenreposearch finds, limited to the given repository unless null. */
    private static String found(String query, String repos) throws Exception {
        // _repos is added only when a repository is given; the result is the sorted set's text,
        // such as "[lib-a, lib-b]".
        return names(server.call("GET", "/mavenreposearch?search=" + URLEncoder.encode(query, "UTF-8")
                                 + (repos == null ? "" : "&_repos=" + repos), null, 200), "name").toString();
    }

    /** The values of an attribute of a feed's resources, sorted. */
    private static Set<String> names(String feed, String attribute) {
        // A TreeSet sorts and drops duplicates; an attribute with empty text is not matched.
        Set<String> names = new TreeSet<String>();
        Matcher m = Pattern.compile("<attribute name=\"" + attribute + "\"[^>]*>([^<]+)<").matcher(feed);
        while (m.find()) {
            names.add(m.group(1));
        }
        return names;
    }

    /** The references of that name between a feed's resources, as sorted "from>to" names. */
    private static String links(String feed, String reference) {
        Set<String> links = new TreeSet<String>();
        // Group 1 is the name attribute of the resource tag and group 2 its body up to the first
        // closing tag, which must lie on one line as no DOTALL flag is set; a resource lib-a whose
        // reference text is lib-b yields "lib-a>lib-b".
        Matcher r = Pattern.compile("<resource [^>]*name=\"([^\"]+)\"(.*?)</resource>").matcher(feed);
        while (r.find()) {
            Matcher m = Pattern.compile("<reference name=\"" + reference + "\"[^>]*>([^<]+)<").matcher(r.group(2));
            while (m.find()) {
                links.add(r.group(1) + ">" + m.group(1));
            }
        }
        return links.toString();
    }

    private static boolean has(String text, String regex) {
        return Pattern.compile(regex).matcher(text).find();
    }

    private static String first(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        assertTrue(regex, m.find());
        return m.group(1);
    }
}
