/*
 * Tests the security service that the repository service hands out, over a Derby repository
 * created new in a temporary folder for each test. Setup writes a properties file that points the
 * database URL into that folder, builds the repository from it and takes the security service from
 * a repository service wrapping the same repository; teardown closes it. Helpers store a reader
 * user and artifacts in write transactions opened as admin. The tests then authenticate with Basic
 * credentials or a returned token and check the read, update, create and delete decisions.
 */
package com.gallerel.soa.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.gallerel.soa.expression.Equals;
import com.gallerel.soa.model.Artifact;
import com.gallerel.soa.model.SOA_NetworkFactory;
import com.gallerel.soa.model.security.ObjectPermission;
import com.gallerel.soa.model.security.Role;
import com.gallerel.soa.model.security.SecurityArea;
import com.gallerel.soa.model.security.SecurityFactory;
import com.gallerel.soa.model.security.SecurityPackage;
import com.gallerel.soa.model.security.User;
import com.gallerel.soa.repository.TransactionData;
import com.gallerel.soa.repository.configuration.PropertiesConfigurationService;
import com.gallerel.soa.repository.impl.SOARepositoryImpl;
import com.gallerel.soa.repository.impl.SOARepositoryServiceImpl;
import com.gallerel.soa.resourceset.ResourceSetQueryHandler;

/**
 * The security service as the repository service hands it out, over a new repository.
 */
public class RepositorySecurityServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private SOARepositoryImpl repo;

    private SecurityService security;

    @Before
    public void open() throws Exception {
        // Sends Derby's error log into the temporary folder, so each test's log is removed with
        // the folder.
        System.setProperty("derby.stream.error.file", new File(tmp.getRoot(), "derby.log").getPath());
        File config = tmp.newFile("depot.properties");
        FileWriter out = new FileWriter(config);
        // Backslashes from a Windows path are turned into slashes so that the JDBC URL stays valid
        // on every platform.
        out.write("database.url=jdbc:derby:" + new File(tmp.getRoot(), "db").getPath().replace('\\', '/') + "\n");
        out.close();
        repo = new SOARepositoryImpl(new PropertiesConfigurationService(config.getPath()));
        security = new SOARepositoryServiceImpl(repo).getSecurityService();
    }

    @After
    public void close() {
        // Closing after every test releases the database before the rule deletes its folder.
        repo.close();
    }

    private static String basic(String userid, String password) {
        // Builds an HTTP Basic header value; for example ("bob", "secret") encodes the bytes of
        // "bob:secret".
        return "Basic " + Base64.getEncoder().encodeToString((userid + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Passes only when authenticate throws AuthenticationException; any other exception still
     * fails the test.
     */
    private void assertRefused(String authorization) {
        try {
            security.authenticate(authorization);
            fail("authenticated with " + authorization);
        } catch (AuthenticationException expected) {
            // refused
        }
    }

    /** Stores a user "bob" (password "secret") whose one role can read the given areas. */
    private User createReader(String... readAreas) throws Exception {
        repo.startWrite(new TransactionData("admin", null));
        Role role = SecurityFactory.eINSTANCE.createRole();
        for (String areaId : readAreas) {
            // The query must find an area with that id already in the new repository, because
            // get(0) throws on an empty result.
            role.getCanRead().add((SecurityArea) ResourceSetQueryHandler.executeQuery(repo.getResourceSet(),
                    SecurityPackage.eINSTANCE.getSecurityArea(), new Equals("areaId", areaId), false).get(0));
        }
        repo.persist(role);
        User user = SecurityFactory.eINSTANCE.createUser();
        user.setUserid("bob");
        // The stored password is the hex digest of "secret", and the tests later log in with the
        // plain "secret".
        user.setPassword(SecurityUtil.calculateDigestAsHex("secret"));
        user.getRoles().add(role);
        repo.persist(user);
        repo.endWrite(true);
        return user;
    }

    private Artifact createArtifact(ObjectPermission permission) throws Exception {
        repo.startWrite(new TransactionData("admin", null));
        Artifact artifact = SOA_NetworkFactory.eINSTANCE.createArtifact();
        // A null permission gives the artifact no object-level grants, so only the roles decide
        // access to it.
        artifact.setObjectControl(permission);
        repo.persist(artifact);
        repo.endWrite(true);
        return artifact;
    }

    @Test
    public void adminLogsInWithTheDocumentedPasswordOnly() throws Exception {
        SecurityContext ctx = security.authenticate(basic("admin", "admin"));
        assertEquals("admin", ctx.getUser());
        // Admin may delete an artifact that has no object permission.
        assertTrue(security.authorizeDelete(ctx.getSSOToken(), createArtifact(null)));
        // The right user with a wrong password must still be refused.
        assertRefused(basic("admin", "secret"));
    }

    @Test
    public void tokenAuthenticatesTheSameUserAndAMadeUpOneIsRefused() throws Exception {
        String token = security.authenticate(basic("admin", "admin")).getSSOToken();
        // The token scheme must resolve to the same user and hand back the same token, not a new
        // one.
        SecurityContext ctx = security.authenticate("DEPOT_AUTH_TOKEN " + token);
        assertEquals("admin", ctx.getUser());
        assertEquals(token, ctx.getSSOToken());
        assertRefused("DEPOT_AUTH_TOKEN made-up");
        // An unknown token makes authorizeRead return false instead of throwing.
        assertFalse(security.authorizeRead("made-up", createArtifact(null)));
    }

    @Test
    public void missingUnreadableAndUnknownCredentialsAreRefused() {
        assertRefused(null);
        // The payload is not valid Base64.
        assertRefused("Basic %%%");
        // The payload decodes to a user id with no colon and so no password.
        assertRefused("Basic " + Base64.getEncoder().encodeToString("admin".getBytes(StandardCharsets.UTF_8)));
        assertRefused(basic("nobody", "admin"));
    }

    @Test
    public void roleThatReadsAnAreaMayReadButNotUpdateIt() throws Exception {
        User bob = createReader("Default");
        Artifact artifact = createArtifact(null);
        String token = security.authenticate(basic("bob", "secret")).getSSOToken();
        // A role that reads Default may read an artifact without object permission.
        assertTrue(security.authorizeRead(token, artifact));
        // as the REST layer asks: inside its own write transaction on the same thread
        repo.startWrite(new TransactionData("bob", token));
        // Update is refused even within a write transaction, as the role grants reading only.
        assertFalse(security.authorizeUpdate(token, artifact, null));
        repo.endWrite(false);
        assertFalse(security.authorizeCreate(token, artifact.eClass(), null));
        // a user is in the Security area, which the role cannot read
        assertFalse(security.authorizeRead(token, bob));
    }

    /**
     * The role reads only Download, so the artifact becomes readable only through the extra area
     * passed in, and updatable only through the object permission that names bob.
     */
    @Test
    public void objectPermissionAndFurtherAreasGrantBeyondTheRoles() throws Exception {
        User bob = createReader("Download");
        ObjectPermission permission = SecurityFactory.eINSTANCE.createObjectPermission();
        permission.getUsersUpdate().add(bob);
        Artifact artifact = createArtifact(permission);
        String token = security.authenticate(basic("bob", "secret")).getSSOToken();
        assertFalse(security.authorizeRead(token, artifact));
        assertTrue(security.authorizeRead(token, artifact, Collections.singletonList("Download")));
        assertTrue(security.authorizeUpdate(token, artifact, null));
        // Neither the role nor the object permission grants delete.
        assertFalse(security.authorizeDelete(token, artifact));
    }
}
