/*
 * Exercises artifact media, multipart upload, feed import with dependencies, tags, versions and
 * timestamps over HTTP against the running server inherited from RunningServerTest. Plain requests
 * go through server.call, which is given the expected status and returns the body. Requests whose
 * headers or response code are needed go through server.request, which returns the connection, and
 * raw bytes are sent through send. Results are checked by matching text and regular expressions
 * against the returned XML, with small helpers pulling out ids, timestamps and media bytes.
 */
package com.gallerel.repository.rest.rt.osgi;

import static com.gallerel.repository.rest.rt.osgi.DepotProcess.entry;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * Artifacts with their media, and the tags, version and timestamp features,
 * against the server started as the README starts it (see {@link DepotProcess}).
 */
public class ArtifactsServerTest extends RunningServerTest {

    @Test
    public void mediaIsStoredReadReplacedAndDeletedWithItsArtifact() throws Exception {
        // Every byte value from 0 to 255 appears once, so any transcoding or truncation of the
        // media changes the result.
        byte[] bytes = new byte[256];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) i;
        }
        // The Slug header supplies the file name, which the created entry is expected to show as
        // fileName.
        HttpURLConnection post = send("POST", "/artifacts", "application/octet-stream", bytes, "Slug", "lib.jar");
        assertEquals(201, post.getResponseCode());
        String location = post.getHeaderField("Location");
        String created = new String(DepotProcess.readAll(post.getInputStream()), StandardCharsets.UTF_8);
        // The entry's edit-media link is the resource location with the _media query added, the
        // same URL that media reads and this test replaces.
        assertTrue(created.contains("href=\"" + location + "?_media\" rel=\"edit-media\""));
        assertTrue(created.contains("name=\"fileName\" min=\"0\" type=\"xsd:normalizedString\">lib.jar<"));
        assertArrayEquals(bytes, media(location));

        byte[] other = "other bytes".getBytes(StandardCharsets.UTF_8);
        assertEquals(200, send("PUT", location + "?_media", "application/octet-stream", other).getResponseCode());
        assertArrayEquals(other, media(location));

        // Media is kept in a directory named after the last path segment of the location, that is,
        // the resource id, under the server's data directory.
        File stored = new File(server.dataDir, "media/" + location.substring(location.lastIndexOf('/') + 1));
        assertTrue(stored.isDirectory());
        server.call("DELETE", location, null, 204);
        // Deleting the artifact must remove its media directory as well.
        assertFalse(stored.exists());
    }

    @Test
    public void multipartUploadAnswersTheNewArtifactsUri() throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // A hand-built multipart body with boundary xyz: a simpleFileName field followed by the
        // file part.
        body.write(("--xyz\r\nContent-Disposition: form-data; name=\"simpleFileName\"\r\n\r\nup.zip\r\n"
                    + "--xyz\r\nContent-Disposition: form-data; name=\"artifactFile\"; filename=\"up.zip\"\r\n"
                    + "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        // The payload holds a zero byte, 0xFF, a line break and two dashes, which together look
        // like the start of a boundary line, so a parser that splits on them would corrupt the
        // upload.
        byte[] bytes = {0, -1, '\r', '\n', '-', '-'};
        body.write(bytes);
        body.write("\r\n--xyz--\r\n".getBytes(StandardCharsets.UTF_8));
        HttpURLConnection post = send("POST", "/artifacts", "multipart/form-data; boundary=xyz", body.toByteArray());
        assertEquals(201, post.getResponseCode());
        String uri = new String(DepotProcess.readAll(post.getInputStream()), StandardCharsets.UTF_8);
        // Unlike a plain POST, this answer's body is the new artifact's URI as text, not an Atom
        // entry.
        assertTrue(uri, uri.startsWith(server.base + "/artifacts/"));
        assertArrayEquals(bytes, media(uri));
        // The artifact's name is taken from the simpleFileName field.
        assertTrue(server.call("GET", uri, null, 200).contains("name=\"name\" min=\"0\" type=\"xsd:normalizedString\">up.zip<"));
    }

    @Test
    public void feedOfArtifactsCreatesTheirDependsAndDropsTheVersionFromFileNames() throws Exception {
        // Three artifacts whose ids a, b and c are only local to the feed; b refers back to a, so
        // references form a cycle and must resolve in either direction.
        String feed = "<feed xmlns=\"http://www.w3.org/2005/Atom\">"
                + artifact("a", "<reference name=\"dependsIDs\" href=\"b\"/>")
                + artifact("b", "<reference name=\"dependsIDs\" href=\"c\"/><reference name=\"dependsIDs\" href=\"a\"/>")
                + artifact("c", "") + "</feed>";
        String created = server.call("POST", "/artifacts", feed, 201);
        // The server assigns its own ids; each is found by the artifact's name in the returned
        // feed.
        String a = id(created, "a");
        String b = id(created, "b");
        String c = id(created, "c");

        String entryA = server.call("GET", "/artifacts/" + a, null, 200);
        // The reference to the local id b now points at b's server id.
        assertTrue(entryA.contains("href=\"artifacts/" + b + "\""));
        // The file name a-1.0.jar is shown without its version, as a.jar.
        assertTrue(entryA.contains(">a.jar<"));
        String entryB = server.call("GET", "/artifacts/" + b, null, 200);
        assertTrue(entryB.contains("href=\"artifacts/" + c + "\""));
    }

    @Test
    public void tagsAreFoundOrCreatedInTheDefaultDictionary() throws Exception {
        // The tag red is used by both resources, while blue and green each appear on only one.
        server.call("POST", "/artifacts", entry("name", "tagged", "tags", "red", "tags", "blue"), 201);
        String app = server.call("POST", "/applications", entry("name", "tagged app", "tags", "red", "tags", "green"), 201);
        assertTrue(app.contains("name=\"tags\" min=\"0\" max=\"-1\" type=\"xsd:normalizedString\">green<"));

        // Listing the tags ordered by name must show red only once, proving existing tags are
        // reused and not created again.
        String tags = server.call("GET", "/tags?_orderBy=name&_ascending", null, 200);
        Matcher m = Pattern.compile("<resource [^>]*name=\"([^\"]*)\" eclass=\"userattributes.UserAttributeDefinition\"").matcher(tags);
        StringBuilder names = new StringBuilder();
        while (m.find()) {
            names.append(m.group(1)).append(' ');
        }
        assertEquals("blue green red ", names.toString());
    }

    @Test
    public void versionIsKeptAndShownAndABadOneRefused() throws Exception {
        // The Location header is needed, so the connection is used instead of server.call.
        HttpURLConnection post = server.request("POST", "/applications", DepotProcess.ADMIN,
                                                entry("name", "versioned", "version", "1.2.3.q"));
        assertEquals(201, post.getResponseCode());
        String location = post.getHeaderField("Location");
        String shown = "name=\"version\" min=\"0\" type=\"resource:version\">1.2.3.q<";
        assertTrue(server.call("GET", location, null, 200).contains(shown));
        // A version that does not fit the version type is refused with 400, and the error body
        // quotes the refused value; the stored version stays unchanged.
        assertTrue(server.call("PUT", location, entry("name", "versioned", "version", "1.x"), 400).contains("\"1.x\""));
        assertTrue(server.call("GET", location, null, 200).contains(shown));
    }

    @Test
    public void timestampIsShownReadonlyAndSetByTheServerOnly() throws Exception {
        HttpURLConnection post = server.request("POST", "/artifacttypes", DepotProcess.ADMIN, entry("name", "stamped"));
        assertEquals(201, post.getResponseCode());
        String location = post.getHeaderField("Location");
        long created = msTimestamp(server.call("GET", location, null, 200));

        // The pause makes sure the server's new timestamp is later than the first one by a
        // measurable amount.
        Thread.sleep(20);
        // The client sends its own timestamp and msTimestamp; these must be ignored, because the
        // check below expects the time to move forward.
        server.call("PUT", location, entry("name", "restamped", "timestamp", "2001-01-01 00:00:00.0", "msTimestamp", "0"), 200);
        long updated = msTimestamp(server.call("GET", location, null, 200));
        assertTrue(created + " " + updated, updated > created);
    }

    /** The msTimestamp of a resource, checked to be its read-only timestamp. */
    private static long msTimestamp(String entry) {
        // The timestamp text is parsed with Timestamp.valueOf, which expects the yyyy-mm-dd
        // hh:mm:ss form with optional fractions; the msTimestamp field must then hold exactly its
        // milliseconds.
        Matcher m = Pattern.compile("name=\"timestamp\" min=\"0\" type=\"xsd:dateTime\" readonly=\"true\">([^<]+)<").matcher(entry);
        assertTrue(entry, m.find());
        long ms = Timestamp.valueOf(m.group(1)).getTime();
        assertTrue(entry.contains("name=\"msTimestamp\" min=\"0\" type=\"xsd:long\" readonly=\"true\">" + ms + "<"));
        return ms;
    }

    /** An entry of an artifact whose resource id and name are the given name, of version 1.0. */
    private static String artifact(String name, String references) {
        // For example, artifact("c", "") gives fileName c-1.0.jar and an id attribute c on the
        // resource element; the id and references are added only if the entry contains the
        // replaced text.
        return entry("name", name, "fileName", name + "-1.0.jar", "version", "1.0")
                .replace("resource\">", "resource\" id=\"" + name + "\">")
                .replace("</resource>", references + "</resource>");
    }

    private static String id(String feed, String name) {
        // The name goes into the pattern unescaped, so it must not contain regular-expression
        // characters; single letters are fine.
        Matcher m = Pattern.compile("name=\"" + name + "\" eclass=\"model.Artifact\" id=\"([^\"]+)\"").matcher(feed);
        assertTrue(feed, m.find());
        return m.group(1);
    }

    private static byte[] media(String location) throws Exception {
        HttpURLConnection get = server.request("GET", location + "?_media", DepotProcess.ADMIN, null);
        assertEquals(200, get.getResponseCode());
        return DepotProcess.readAll(get.getInputStream());
    }

    /** Sends bytes as the Admin, with the given headers (name, value, ...). */
    private static HttpURLConnection send(String method, String path, String type, byte[] body, String... headers)
            throws Exception {
        // The connection is opened without a body so that the raw bytes and content type can be
        // set here; the request is completed when the caller reads the response code.
        HttpURLConnection c = server.request(method, path, DepotProcess.ADMIN, null);
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", type);
        // Headers come in name and value pairs, so an odd number of extra arguments throws an
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < headers.length; i += 2) {
            c.setRequestProperty(headers[i], headers[i + 1]);
        }
        c.getOutputStream().write(body);
        return c;
    }
}
