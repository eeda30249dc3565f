/*
 * Checks folders, categories, profile versions, container properties and stored queries through
 * the running server inherited from RunningServerTest. Resources are created with post, which
 * returns their path relative to the server base. That path is reused both in references, added
 * with ref, and in sub-collection URLs of the form path;name. Listings are compared by the sorted
 * resource names that names extracts, so the server's ordering does not matter.
 */
package com.gallerel.repository.rest.rt.osgi;

import static com.gallerel.repository.rest.rt.osgi.DepotProcess.entry;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * Folders, categories, profiles, containers, properties, stored queries and
 * sub-collections, against the running server (see {@link DepotProcess}).
 */
public class ContentServerTest extends RunningServerTest {

    @Test
    public void foldersCategoriesRootContentsAndSubCollections() throws Exception {
        String top = post("/folders", entry("name", "top"));
        // The sub folder is placed in the top folder by its parent reference, and the inside
        // application by its belongsTo reference.
        post("/folders", ref(entry("name", "sub"), "parent", top));
        String inside = post("/applications", ref(entry("name", "inside"), "belongsTo", top));
        post("/applications", entry("name", "loose"));
        String category = post("/categories", ref(entry("name", "cat"), "content", inside));

        // A folder's allContent holds both its subfolders and the resources that belong to it.
        assertEquals(Arrays.asList("inside", "sub"), names(get(top + ";allContent")));
        assertEquals(Arrays.asList("inside"), names(get(category + ";categoryContent")));
        assertEquals(Arrays.asList("top"), names(server.call("GET", "/folders?rootContents=true", null, 200)));
        // The search root content must list each root resource exactly once, so the frequency
        // checks catch duplicates.
        List<String> root = names(server.call("GET", "/search?rootContents=true", null, 200));
        assertEquals(1, Collections.frequency(root, "top"));
        assertEquals(1, Collections.frequency(root, "loose"));
        // Anything with a parent folder stays out of the root content, and the category does not
        // appear there either.
        assertFalse(root.contains("sub") || root.contains("inside") || root.contains("cat"));

        post("/" + inside + ";comments", entry("text", "well placed"));
        assertTrue(get(inside + ";comments").contains("well placed"));
        post("/" + top + ";children", entry("name", "child"));
        assertEquals(Arrays.asList("child", "inside", "sub"), names(get(top + ";allContent")));
        // An unknown sub-collection name is a client error.
        server.call("GET", "/" + top + ";nosuch", null, 400);

        // Deleting a resource also removes it from its folder and from the category content that
        // referred to it.
        server.call("DELETE", "/" + inside, null, 204);
        assertEquals(Arrays.asList("child", "sub"), names(get(top + ";allContent")));
        assertEquals(Collections.emptyList(), names(get(category + ";categoryContent")));
        // Deleting a folder keeps the resources inside it: left loses its link to the folder and
        // becomes root content.
        String left = post("/applications", ref(entry("name", "left"), "belongsTo", top));
        server.call("DELETE", "/" + top, null, 204);
        assertFalse(get(left).contains("href=\"" + top + "\""));
        assertTrue(names(server.call("GET", "/search?rootContents=true", null, 200)).contains("left"));
    }

    @Test
    public void profileVersionsPublishingAndOverrides() throws Exception {
        String app = post("/applications", entry("name", "deployed"));
        String other = post("/applications", entry("name", "elsewhere"));
        String profile = post("/profiles", entry("name", "prof"));
        // A new profile already has a current version, read from the href of its current
        // reference.
        String v1 = first(get(profile), "name=\"current\"[^>]* href=\"([^\"]+)\"");
        post("/" + v1 + ";configurationOverride", ref(entry("name", "kept"), "application", app));
        post("/" + v1 + ";configurationOverride", ref(entry("name", "dropped"), "application", other));

        // Saving the version with only the first application drops the override of the application
        // that is no longer listed.
        server.call("PUT", "/" + v1, ref(entry("name", "prof"), "applications", app), 200);
        assertEquals(Arrays.asList("kept"), names(get(v1 + ";configurationOverride")));
        server.call("PUT", "/" + v1, ref(entry("name", "prof", "publishNow", "true"), "applications", app), 200);
        assertEquals(v1, first(get(profile), "name=\"active\"[^>]* href=\"([^\"]+)\""));

        // Changing the published version v1 does not change it in place: a new current version v2
        // is made, while v1 stays active.
        server.call("PUT", "/" + v1, ref(entry("name", "prof2"), "applications", app), 200);
        String dp = get(profile);
        assertEquals(v1, first(dp, "name=\"active\"[^>]* href=\"([^\"]+)\""));
        String v2 = first(dp, "name=\"current\"[^>]* href=\"([^\"]+)\"");
        assertNotEquals(v1, v2);
        assertEquals(Arrays.asList("prof", "prof2"), names(get(profile + ";versions")));
        // The remaining override is carried into the new version.
        assertEquals(Arrays.asList("kept"), names(get(v2 + ";configurationOverride")));

        server.call("PUT", "/" + v2, ref(entry("name", "prof2", "publishNow", "true"), "applications", app), 200);
        // Editing the old version v1 again makes a third version, and the active one stays v2.
        server.call("PUT", "/" + v1, ref(entry("name", "prof3"), "applications", app), 200);
        assertEquals(v2, first(get(profile), "name=\"active\"[^>]* href=\"([^\"]+)\""));
        assertEquals(Arrays.asList("prof", "prof2", "prof3"), names(get(profile + ";versions")));
    }

    @Test
    public void containerPropertiesAndStoredQueries() throws Exception {
        String container = post("/containers", entry("name", "box"));
        post("/" + container + ";properties", entry("name", "host", "value", "h1"));
        post("/" + container + ";status", entry("name", "state", "value", "up"));
        String box = get(container);
        // The (?s) flag lets the dots run across line breaks; entries of properties and status
        // show as read-only attributes prefixed with property. and status.
        assertTrue(box.matches("(?s).*name=\"property.host\"[^>]* readonly=\"true\"[^>]*>h1<.*"));
        assertTrue(box.matches("(?s).*name=\"status.state\"[^>]* readonly=\"true\"[^>]*>up<.*"));
        // The global properties collection names each entry as name=value.
        assertEquals(Arrays.asList("host=h1", "state=up"), names(get("properties")));

        post("/applications", entry("name", "findme"));
        post("/mavenrepositories", entry("name", "mirror"));
        // Stored queries of three types, emfql, sql and search; the sql query is limited to the
        // applications category.
        String emfql = post("/queries", entry("name", "q1", "type", "emfql", "query", "equals:name=mirror"));
        String sql = post("/queries", entry("name", "q2", "type", "sql", "query", "name = 'findme'",
                                            "category", "applications"));
        String search = post("/queries", entry("name", "q3", "type", "search", "query", "findme"));
        assertEquals(Arrays.asList("mirror"), names(get(emfql + ";queryResult")));
        assertEquals(Arrays.asList("findme"), names(get(sql + ";queryResult")));
        // Only checks that findme is among the search results, not that it is the only one.
        assertTrue(names(get(search + ";queryResult")).contains("findme"));
    }

    /** Posts an entry and returns the new resource's path, such as "folders/id". */
    private static String post(String path, String body) throws Exception {
        HttpURLConnection c = server.request("POST", path, DepotProcess.ADMIN, body);
        assertEquals(path, 201, c.getResponseCode());
        // For example, a Location of base/folders/x becomes folders/x: the base and its slash are
        // cut off.
        return c.getHeaderField("Location").substring(server.base.length() + 1);
    }

    private static String get(String path) throws Exception {
        return server.call("GET", "/" + path, null, 200);
    }

    /** The entry with a reference to the resource at href added. */
    private static String ref(String entry, String name, String href) {
        return entry.replace("</resource>", "<reference name=\"" + name + "\" href=\"" + href + "\"/></resource>");
    }

    /** The sorted names of a document's resources. */
    private static List<String> names(String document) {
        // Takes the first name attribute of each resource start tag and keeps duplicates, which
        // the frequency checks rely on.
        List<String> names = new ArrayList<String>();
        Matcher m = Pattern.compile("<resource [^>]*name=\"([^\"]*)\"").matcher(document);
        while (m.find()) {
            names.add(m.group(1));
        }
        Collections.sort(names);
        return names;
    }

    private static String first(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        assertTrue(regex, m.find());
        return m.group(1);
    }
}
