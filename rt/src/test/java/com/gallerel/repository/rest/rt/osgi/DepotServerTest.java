/*
 * Checks the REST API's everyday requests against the one secured server that RunningServerTest
 * starts for the class, testing status codes and scanning the Atom replies as text. All tests
 * share that server and its data, so what one test stores is visible to the others; only the
 * restart test starts servers of its own.
 */
package com.gallerel.repository.rest.rt.osgi;

import static com.gallerel.repository.rest.rt.osgi.DepotProcess.entry;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The REST API's common jobs, against the server started as the README
 * starts it (see {@link DepotProcess}).
 */
public class DepotServerTest extends RunningServerTest {

    @Test
    public void serviceDocumentListsEveryCollectionToTheAdminOnly() throws Exception {
        // Both no login and a wrong password must give 401, the first with a Basic challenge.
        HttpURLConnection anonymous = server.request("GET", "", null, null);
        assertEquals(401, anonymous.getResponseCode());
        assertTrue(anonymous.getHeaderField("WWW-Authenticate").startsWith("Basic"));
        assertEquals(401, server.request("GET", "", "admin:wrong", null).getResponseCode());

        String service = server.call("GET", "", null, 200);
        assertEquals(1, count(service, "<workspace"));
        String[] collections = {"properties", "auditevents", "comments", "tags", "useratts", "search", "users",
            "roles", "securityareas", "objectpermissions", "taskservices", "artifacts", "artifacttypes",
            "applicationtypes", "folders", "categories", "applications", "profiles", "versionedprofiles",
            "queries", "containers", "artifactrepositories", "mavenrepositories", "installedartifacts",
            "installedapplications", "configurationOverrides", "mavenreposearch", "artifactResolve",
            "spiderAction"};
        // Exactly these 29 collections must be listed, so a collection added to or dropped from
        // the server needs the same change in this array.
        assertEquals(collections.length, count(service, "<collection"));
        for (String c : collections) {
            // The closing quote makes the href end right after the name, so a name that only
            // begins another collection's name cannot pass for it.
            assertTrue(c, service.contains("/repository/atom/" + c + "\""));
        }
    }

    @Test
    public void createReadUpdateDeleteOnAPlainCollection() throws Exception {
        HttpURLConnection post = server.request("POST", "/artifacttypes", DepotProcess.ADMIN,
                                                entry("name", "crud type"));
        assertEquals(201, post.getResponseCode());
        // Location is an absolute URL; request uses a path starting with http as it stands, so it
        // is passed on unchanged below.
        String location = post.getHeaderField("Location");
        assertTrue(location, location.startsWith(server.base + "/artifacttypes/"));

        assertTrue(server.call("GET", "/artifacttypes", null, 200).contains("crud type"));
        assertTrue(server.call("GET", location, null, 200).contains("crud type"));
        assertTrue(server.call("GET", "/artifacttypes/prototype", null, 200).contains("name=\"name\""));
        server.call("PUT", location, entry("name", "changed type"), 200);
        assertTrue(server.call("GET", location, null, 200).contains("changed type"));
        server.call("DELETE", location, null, 204);
        server.call("GET", location, null, 404);

        // An entry with no resource inside gives 400, and securityareas and auditevents refuse
        // creation with 403 even to the admin.
        server.call("POST", "/artifacttypes", "<entry xmlns=\"http://www.w3.org/2005/Atom\"><title>t</title></entry>", 400);
        server.call("GET", "/nosuchthings", null, 404);
        server.call("POST", "/securityareas", entry("name", "area"), 403);
        server.call("POST", "/auditevents", entry("name", "event"), 403);
    }

    @Test
    public void feedOfEntriesAndFeedOptions() throws Exception {
        String feed = "<feed xmlns=\"http://www.w3.org/2005/Atom\">"
                + entry("name", "appB") + entry("name", "appC") + entry("name", "appA") + "</feed>";
        // One POST of a three-entry feed creates all three and answers with a feed of them.
        assertEquals(3, count(server.call("POST", "/applications", feed, 201), "<entry"));

        // With _count=2 and three entries there are two pages numbered from 0, so page 0 links
        // _page=1 as next and last, and that page holds the one entry left.
        String page0 = server.call("GET", "/applications?_count=2", null, 200);
        assertEquals(2, count(page0, "<entry"));
        assertTrue(page0.contains("totalResults>3<"));
        assertTrue(page0.matches("(?s).*rel=\"first\".*") && page0.contains("_page=1\" rel=\"last\"")
                   && page0.contains("_page=1\" rel=\"next\""));
        assertEquals(1, count(server.call("GET", "/applications?_count=2&_page=1", null, 200), "<entry"));
        server.call("GET", "/applications?_count=0", null, 400);

        // _orderBy alone sorts descending and _ascending reverses it.
        assertEquals("appA appB appC", names(server.call("GET", "/applications?_orderBy=name&_ascending", null, 200)));
        assertEquals("appC appB appA", names(server.call("GET", "/applications?_orderBy=name", null, 200)));
        String full = server.call("GET", "/applications", null, 200);
        String min = server.call("GET", "/applications?_min", null, 200);
        assertTrue(full.contains("<summary") && !min.contains("<summary"));
        assertEquals(3, count(server.call("GET", "/applications?eclass_filter=model.Application", null, 200), "<entry"));
        assertEquals(0, count(server.call("GET", "/applications?eclass_filter=model.Folder", null, 200), "<entry"));

        // The id stops before a quote, ?, / or ;, so options and sub-paths after it are left out.
        String id = first(full, "href=\"applications/([^\"?/;]+)\"");
        String asFeed = server.call("GET", "/applications/" + id + "?_feed", null, 200);
        assertTrue(asFeed.contains("<feed") && count(asFeed, "<entry") == 1);
    }

    @Test
    public void queriesOnACollection() throws Exception {
        // names() compares every match, so these names must match nothing else stored on the
        // shared server.
        server.call("POST", "/artifacttypes", entry("name", "zebrafish"), 201);
        server.call("POST", "/artifacttypes", entry("name", "wombat"), 201);
        server.call("POST", "/folders", entry("name", "rootfolder"), 201);

        // encode escapes the colons, equals signs, spaces and quotes of the three query languages;
        // a malformed emfql query gives 400.
        assertEquals("zebrafish", names(server.call("GET", "/artifacttypes?emfql=" + encode("equals:name=zebrafish"), null, 200)));
        assertEquals("wombat", names(server.call("GET", "/artifacttypes?sql=" + encode("name = 'wombat'"), null, 200)));
        assertEquals("zebrafish", names(server.call("GET", "/artifacttypes?search=zebrafish", null, 200)));
        assertTrue(server.call("GET", "/folders?rootContents=true", null, 200).contains("rootfolder"));
        server.call("GET", "/artifacttypes?emfql=" + encode("nonsense"), null, 400);
    }

    /**
     * insecure lets requests go without a login; the same data folder is then served by a second
     * process after the first one stops.
     */
    @Test
    public void everythingSurvivesARestartAndInsecureAsksNoLogin() throws Exception {
        File data = tmp.newFolder("insecure");
        DepotProcess insecure = new DepotProcess(data, true);
        String location;
        try {
            HttpURLConnection post = insecure.request("POST", "/comments", null, entry("text", "kangaroo"));
            assertEquals(201, post.getResponseCode());
            location = post.getHeaderField("Location");
        } finally {
            insecure.stop();
        }
        insecure = new DepotProcess(data, true);
        try {
            assertEquals(200, insecure.request("GET", "", null, null).getResponseCode());
            // The new process takes a fresh free port, so only the path after /repository/atom of
            // the old Location is kept and put on the new base.
            assertTrue(insecure.call("GET", location.replaceFirst("http://[^/]+/repository/atom", ""), null, 200)
                               .contains("kangaroo"));
            String found = insecure.call("GET", "/comments?search=kangaroo", null, 200);
            assertTrue(count(found, "<entry") == 1 && found.contains("kangaroo"));
        } finally {
            insecure.stop();
        }
    }

    private static int count(String text, String part) {
        // The limit -1 keeps trailing empty strings, so an occurrence at the very end counts:
        // "x<entry" splits into ["x", ""], giving 1, where the default split would give 0.
        return text.split(Pattern.quote(part), -1).length - 1;
    }

    /** The values of the name attributes of a feed's resources, in order. */
    private static String names(String feed) {
        StringBuilder sb = new StringBuilder();
        // Takes the text of each attribute named "name" up to the next tag, possibly empty, and
        // joins the values by single spaces in document order.
        Matcher m = Pattern.compile("<attribute[^>]* name=\"name\"[^>]*>([^<]*)<").matcher(feed);
        while (m.find()) {
            sb.append(sb.length() == 0 ? "" : " ").append(m.group(1));
        }
        return sb.toString();
    }

    private static String first(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        // Asserting the find first makes a missing match fail with the regex as its message.
        assertTrue(regex, m.find());
        return m.group(1);
    }

    private static String encode(String s) throws Exception {
        // Form encoding turns "name = 'wombat'" into "name+%3D+%27wombat%27".
        return URLEncoder.encode(s, "UTF-8");
    }
}
