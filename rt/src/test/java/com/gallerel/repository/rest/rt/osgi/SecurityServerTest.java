/*
 * Checks users, roles, security areas and object permissions on the shared secured server,
 * creating roles and users as the admin and then logging in as them to see which requests give
 * 200, 403 or 401. refs adds reference elements to an entry, self reads a created record's
 * relative href, and the tests rely on records the server holds from the start.
 */
package com.gallerel.repository.rest.rt.osgi;

import static com.gallerel.repository.rest.rt.osgi.DepotProcess.entry;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * Users, roles, security areas and object permissions over REST, against the
 * running server (see {@link DepotProcess}).
 */
public class SecurityServerTest extends RunningServerTest {

    /**
     * Records present from the start; the user path has a leading slash for use as a request path,
     * while the area values have none because they serve as reference hrefs, which the server
     * writes relative.
     */
    private static final String ADMIN_USER = "/users/ee867ab3-2b7c-48a2-bb73-f088da067004";
    private static final String DEFAULT_AREA = "securityareas/3b0f6a52-8c1e-4d7a-9f45-2e6c1d0a7b01";
    private static final String DOWNLOAD_AREA = "securityareas/3b0f6a52-8c1e-4d7a-9f45-2e6c1d0a7b03";

    @Test
    public void usersGetAHiddenPasswordAndAFreeUserid() throws Exception {
        // The password is not echoed back, yet login with it works.
        String bob = server.call("POST", "/users", entry("name", "Bob", "userid", "bob", "password", "bobsecret"), 201);
        assertFalse(bob.contains("bobsecret"));
        assertEquals(200, server.request("GET", "", "bob:bobsecret", null).getResponseCode());
        assertEquals(401, server.request("GET", "", "bob:wrong", null).getResponseCode());

        // A taken userid gets a suffix on POST, but a PUT to a taken userid gives 400.
        String other = server.call("POST", "/users", entry("name", "Bob 2", "userid", "bob"), 201);
        assertTrue(other.contains(">bob-1<"));
        server.call("PUT", "/" + self(other), entry("userid", "bob"), 400);

        // The preset admin user can be neither deleted nor changed, even by the admin, and keeps
        // its role.
        server.call("DELETE", ADMIN_USER, null, 403);
        server.call("PUT", ADMIN_USER, entry("name", "Administrator"), 403);
        assertTrue(server.call("GET", ADMIN_USER, null, 200).contains("href=\"roles/40e310f2-0c71-40a1-bd5c-7b049c6a2562\""));
    }

    @Test
    public void rolesAndSecurityAreasDecideWhoMayUpdate() throws Exception {
        String areas = server.call("GET", "/securityareas", null, 200);
        assertTrue(areas.contains(">Default<") && areas.contains(">Security<") && areas.contains(">Download<"));
        String editor = server.call("POST", "/roles", refs(entry("name", "Editor"), "canCreate", DEFAULT_AREA), 201);
        // canCreate alone must yield four can... references to the Default area; split's part
        // count minus one counts them.
        assertEquals(4, editor.split("<reference name=\"can\\w+\"[^>]*href=\"" + DEFAULT_AREA).length - 1);
        String reader = server.call("POST", "/roles", refs(entry("name", "Reader"), "canRead", DEFAULT_AREA), 201);
        server.call("POST", "/users", refs(entry("userid", "ed", "password", "pw"), "roles", self(editor)), 201);
        server.call("POST", "/users", refs(entry("userid", "rita", "password", "pw"), "roles", self(reader)), 201);

        String created = server.call("POST", "/artifacttypes", entry("name", "guarded"), 201);
        assertTrue(created.matches("(?s).*name=\"createdBy\"[^>]*>admin<.*"));
        String type = "/" + self(created);
        // rita's role was granted only canRead: she may read the type but not change, create or
        // delete it, nor create a user with the admin's role, so boss cannot log in.
        assertEquals(200, server.request("GET", type, "rita:pw", null).getResponseCode());
        assertEquals(403, server.request("PUT", type, "rita:pw", entry("name", "by rita")).getResponseCode());
        assertEquals(403, server.request("POST", "/artifacttypes", "rita:pw", entry("name", "by rita")).getResponseCode());
        assertEquals(403, server.request("DELETE", type, "rita:pw", null).getResponseCode());
        assertEquals(403, server.request("POST", "/users", "rita:pw", refs(entry("userid", "boss", "password", "pw"),
                "roles", "roles/40e310f2-0c71-40a1-bd5c-7b049c6a2562")).getResponseCode());
        assertEquals(401, server.request("GET", "", "boss:pw", null).getResponseCode());
        assertFalse(server.call("GET", "/artifacttypes", null, 200).contains("by rita"));
        // ed's role may update, which stamps lastEditedBy with his userid, and may delete.
        HttpURLConnection put = server.request("PUT", type, "ed:pw", entry("name", "by ed"));
        assertEquals(200, put.getResponseCode());
        assertTrue(new String(DepotProcess.readAll(put.getInputStream()), StandardCharsets.UTF_8)
                .matches("(?s).*name=\"lastEditedBy\"[^>]*>ed<.*"));
        assertEquals(204, server.request("DELETE", type, "ed:pw", null).getResponseCode());

        // ed's rights cover only the Default area, so a folder in the Download area refuses his
        // update.
        String folder = "/" + self(server.call("POST", "/folders", refs(entry("name", "downloads"), "securityAreas", DOWNLOAD_AREA), 201));
        assertEquals(403, server.request("PUT", folder, "ed:pw", entry("name", "by ed")).getResponseCode());
    }

    @Test
    public void objectPermissionsAndDefaultPermission() throws Exception {
        String viewer = self(server.call("POST", "/roles", refs(entry("name", "Viewer"), "canRead", DEFAULT_AREA), 201));
        String vera = self(server.call("POST", "/users", refs(entry("userid", "vera", "password", "pw"), "roles", viewer), 201));
        String folder = "/" + self(server.call("POST", "/folders", entry("name", "shared"), 201));

        String defaults = server.call("GET", folder + ";defaultPermission", null, 200);
        assertTrue(has(defaults, "rolesRead", viewer) && !has(defaults, "rolesUpdate", viewer));

        assertEquals(403, server.request("PUT", folder, "vera:pw", entry("name", "by vera")).getResponseCode());
        // Granting vera only usersUpdate yields a permission that also lets her read and delete
        // and lets the admin user update; substring drops the slash to match the href.
        String perm = server.call("POST", folder + ";objectControl", refs(entry(), "usersUpdate", vera), 201);
        assertTrue(has(perm, "usersDelete", vera) && has(perm, "usersRead", vera) && has(perm, "usersUpdate", ADMIN_USER.substring(1)));
        assertEquals(200, server.request("PUT", folder, "vera:pw", entry("name", "by vera")).getResponseCode());

        // The objectpermissions collection adds rolesDelete and rolesRead to a single rolesUpdate
        // grant.
        String listed = server.call("POST", "/objectpermissions", refs(entry(), "rolesUpdate", viewer), 201);
        assertTrue(has(listed, "rolesDelete", viewer) && has(listed, "rolesRead", viewer));
    }

    /** The entry with references added to its resource (name, href, ...). */
    private static String refs(String entry, String... refs) {
        // The references go before the closing resource tag, of which entry() writes exactly one.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < refs.length; i += 2) {
            sb.append("<reference name=\"").append(refs[i]).append("\" href=\"").append(refs[i + 1]).append("\"/>");
        }
        return entry.replace("</resource>", sb + "</resource>");
    }

    /** The href of an entry, such as "users/id". */
    private static String self(String entry) {
        // Expects href written before rel in the self link.
        Matcher m = Pattern.compile("<link href=\"([^\"]+)\" rel=\"self\"").matcher(entry);
        assertTrue(entry, m.find());
        return m.group(1);
    }

    /** Whether the resource's reference of this name points to href. */
    private static boolean has(String resource, String name, String href) {
        // Pattern.quote keeps the href literal and (?s) lets .* cross lines; the reference must
        // give its name before its href.
        return resource.matches("(?s).*<reference name=\"" + name + "\"[^>]* href=\"" + Pattern.quote(href) + "\".*");
    }
}
