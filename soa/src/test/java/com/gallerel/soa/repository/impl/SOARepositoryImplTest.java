/*
 * Runs SOARepositoryImpl on an embedded Derby database made afresh for each test in a temporary
 * folder. Changes go between startWrite and endWrite, and committed objects must still be there
 * after the repository is closed and rebuilt. Rolled-back or refused commits must leave no change
 * in memory or in the database and tell no observer. Observers must be told before another write
 * can start, commits are stored as audit events, and queries run over loaded objects and as SQL on
 * the JDBC resource. A static observer on the shared DataChangeAdapter gathers every event into
 * EVENTS, which open() clears.
 */
package com.gallerel.soa.repository.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.impl.ResourceImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.gallerel.repository.event.DataChangeAdapter;
import com.gallerel.repository.event.DataChangeEventObserver;
import com.gallerel.soa.expression.Expression;
import com.gallerel.soa.expression.serialization.ExpressionSerializer;
import com.gallerel.soa.model.Application;
import com.gallerel.soa.model.Artifact;
import com.gallerel.soa.model.ArtifactType;
import com.gallerel.soa.model.Folder;
import com.gallerel.soa.model.SOA_NetworkFactory;
import com.gallerel.soa.model.SOA_NetworkPackage;
import com.gallerel.soa.model.collaboration.Comment;
import com.gallerel.soa.model.collaboration.CollaborationPackage;
import com.gallerel.soa.model.events.DataChangeEvent;
import com.gallerel.soa.model.events.DataChangeFieldDelta;
import com.gallerel.soa.model.events.DataChangeKind;
import com.gallerel.soa.model.folder.FolderPackage;
import com.gallerel.soa.model.repository.RepositoryFactory;
import com.gallerel.soa.model.repository.RepositoryPackage;
import com.gallerel.soa.model.repository.Version;
import com.gallerel.soa.model.security.SecurityPackage;
import com.gallerel.soa.model.security.User;
import com.gallerel.soa.repository.EMFUtil;
import com.gallerel.soa.repository.TransactionData;
import com.gallerel.soa.repository.configuration.PropertiesConfigurationService;
import com.gallerel.soa.repository.jdbc.EMFSQLUtil;
import com.gallerel.soa.repository.jdbc.resource.JDBCResource;
import com.gallerel.soa.resourceset.QueryResourceSet;
import com.gallerel.soa.resourceset.ResourceSetQueryHandler;

/**
 * The repository as the start creates it, on a Derby database in a temporary folder.
 */
public class SOARepositoryImplTest {

    /**
     * Guid of the user that admin() loads; a fresh repository holds this user with userid "admin"
     * and name "Administrator", as the assertions below rely on.
     */
    private static final String ADMIN_GUID = "User-ee867ab3-2b7c-48a2-bb73-f088da067004";

    /**
     * Passed to every startWrite; its "admin" shows up as createdBy and as the user id of each
     * event.
     */
    private static final TransactionData ADMIN = new TransactionData("admin", "token");

    private static final List<DataChangeEvent> EVENTS = new ArrayList<DataChangeEvent>();

    /** What the observer runs at each event, when a test sets it. */
    private static volatile Runnable whileTold;

    static {
        // Registered once per class load because the adapter is a singleton; registering per test
        // would add an observer each time and record each event more than once.
        DataChangeAdapter.getInstance().registerObserver(new DataChangeEventObserver() {
            public void dataChanged(DataChangeEvent event) {
                EVENTS.add(event);
                if (whileTold != null) {
                    whileTold.run();
                }
            }
        });
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File config;

    private SOARepositoryImpl repo;

    @Before
    public void open() throws Exception {
        // Derby writes its log into the temporary folder rather than the working directory.
        System.setProperty("derby.stream.error.file", new File(tmp.getRoot(), "derby.log").getPath());
        config = tmp.newFile("depot.properties");
        FileWriter out = new FileWriter(config);
        // The database sits in a "db" subfolder of the temporary folder, so each test starts on an
        // empty database; backslashes become slashes so a Windows path forms a valid JDBC URL.
        out.write("database.url=jdbc:derby:" + new File(tmp.getRoot(), "db").getPath().replace('\\', '/') + "\n");
        out.close();
        repo = new SOARepositoryImpl(new PropertiesConfigurationService(config.getPath()));
        EVENTS.clear();
    }

    @After
    public void close() {
        repo.close();
    }

    /**
     * A new repository on the same configuration has its own resource set, so later lookups must
     * be served from the database.
     */
    private void reopen() throws Exception {
        repo.close();
        repo = new SOARepositoryImpl(new PropertiesConfigurationService(config.getPath()));
    }

    private User admin() {
        return (User) repo.getEObject(EMFUtil.getProxyURI(SecurityPackage.Literals.USER, ADMIN_GUID), true);
    }

    @Test
    public void committedObjectsSurviveAReopen() throws Exception {
        // The comment and the version are never persisted on their own; after reopening they must
        // come back through the artifact and the application that hold them.
        repo.startWrite(ADMIN);
        Artifact artifact = SOA_NetworkFactory.eINSTANCE.createArtifact();
        artifact.setName("lib-a");
        artifact.setExternal(true);
        Comment comment = (Comment) EcoreUtil.create(CollaborationPackage.eINSTANCE.getComment());
        comment.setText("line 1\nline 2 = x");
        artifact.getComments().add(comment);
        artifact.setOwner(admin());
        artifact.getSubscribers().add(admin());
        repo.persist(artifact);
        Application app = (Application) EcoreUtil.create(SOA_NetworkPackage.eINSTANCE.getApplication());
        Version version = RepositoryFactory.eINSTANCE.createVersion();
        version.setMajor(2);
        app.setVersion(version);
        repo.persist(app);
        ArtifactType type = (ArtifactType) EcoreUtil.create(SOA_NetworkPackage.eINSTANCE.getArtifactType());
        // Markers with "=" and a space, like the comment text with a newline, check that such
        // characters are stored unchanged.
        type.getMarkers().addAll(Arrays.asList("pom.xml", "a=b c"));
        artifact.setType(type);
        repo.persist(type);
        Folder root = (Folder) EcoreUtil.create(SOA_NetworkPackage.eINSTANCE.getFolder());
        repo.persist(root);
        Folder child = (Folder) EcoreUtil.create(SOA_NetworkPackage.eINSTANCE.getFolder());
        child.setParent(root);
        repo.persist(child);
        artifact.setBelongsTo(root);
        repo.endWrite(true);
        String guid = artifact.getGuid();
        // The guid the repository assigns begins with the class name and a hyphen.
        assertTrue(guid.startsWith("Artifact-"));

        reopen();

        Artifact found = (Artifact) repo.getEObject(EMFUtil.getProxyURI(artifact.eClass(), guid), true);
        assertEquals("lib-a", found.getName());
        assertTrue(found.isExternal());
        // createdBy comes from the TransactionData user, and the first commit gives generation
        // number 1; the second commit in commitsTellTheObserversAndAreAudited raises it to 2.
        assertEquals("admin", found.getCreatedBy());
        assertEquals(1L, found.getGenerationNumber());
        assertNotNull(found.getTimestamp());
        // After reopening, the owner reference resolves to the same User instance that admin()
        // loads, so one guid gives one object in the resource set.
        assertSame(admin(), found.getOwner());
        assertEquals(1, found.getSubscribers().size());
        assertEquals("line 1\nline 2 = x", found.getComments().get(0).getText());
        assertSame(found.getComments().get(0),
                repo.getEObject(EMFUtil.getProxyURI(comment.eClass(), comment.getGuid()), true));
        Application foundApp = (Application) repo.getEObject(EMFUtil.getProxyURI(app.eClass(), app.getGuid()), true);
        assertEquals(2, foundApp.getVersion().getMajor());
        assertEquals(Arrays.asList("pom.xml", "a=b c"), found.getType().getMarkers());
        Folder foundRoot = (Folder) found.getBelongsTo();
        assertEquals(Collections.singletonList(found), foundRoot.getContent());
        assertEquals(1, foundRoot.getChildren().size());
        assertSame(foundRoot, foundRoot.getChildren().get(0).getParent());
        // An unknown guid gives null, not an exception.
        assertNull(repo.getEObject(EMFUtil.getProxyURI(artifact.eClass(), "Artifact-none"), true));
        assertEquals("8c6593f8a1ff1d3c4a6870aead131411bc494da333abd10a5a4330c6a65cb04c", admin().getPassword());
        assertEquals(3, admin().getRoles().get(0).getCanDelete().size());
    }

    @Test
    public void rolledBackWriteLeavesNothingBehind() throws Exception {
        // The admin user is changed in the same write; after the rollback the new folder is gone
        // and the loaded user has its old name again, in memory and, after the reopen, in the
        // database.
        repo.startWrite(ADMIN);
        Folder folder = (Folder) EcoreUtil.create(SOA_NetworkPackage.eINSTANCE.getFolder());
        folder.setName("gone");
        repo.persist(folder);
        admin().setName("Changed");
        repo.endWrite(false);

        assertNull(repo.getEObject(EMFUtil.getProxyURI(folder.eClass(), folder.getGuid()), true));
        assertEquals("Administrator", admin().getName());
        reopen();
        assertTrue(ResourceSetQueryHandler.executeQuery(repo.getResourceSet(),
                SOA_NetworkPackage.eINSTANCE.getFolder(), true).isEmpty());
        assertEquals("Administrator", admin().getName());
        // A rolled-back write tells no observer.
        assertTrue(EVENTS.isEmpty());
    }

    @Test
    public void aCommitTheDatabaseRefusesIsUndone() throws Exception {
        repo.startWrite(ADMIN);
        // The database refuses a 40000-character name at commit; endWrite throws
        // IllegalStateException wrapping the SQLException, the loaded user gets its old name back
        // and no event is fired.
        admin().setName(new String(new char[40000]).replace('\0', 'x'));
        try {
            repo.endWrite(true);
            fail("the database took a name of 40000 characters");
        } catch (IllegalStateException expected) {
            assertTrue(expected.getCause() instanceof SQLException);
        }
        assertEquals("Administrator", admin().getName());
        assertTrue(EVENTS.isEmpty());

        // The artifact is committed first, then given a type that sits only in a plain
        // ResourceImpl and was never persisted, so it has no guid, and writing the artifact's row
        // throws NullPointerException.
        repo.startWrite(ADMIN);
        Artifact artifact = SOA_NetworkFactory.eINSTANCE.createArtifact();
        repo.persist(artifact);
        repo.endWrite(true);
        repo.startWrite(ADMIN);
        ArtifactType type = (ArtifactType) EcoreUtil.create(SOA_NetworkPackage.eINSTANCE.getArtifactType());
        new ResourceImpl().getContents().add(type);
        artifact.setType(type);
        try {
            repo.endWrite(true);
            fail("stored a reference to an object with no guid");
        } catch (NullPointerException expected) {
            // the row of the artifact could not be written again
        }
        // After reopening, the artifact from the earlier commit is still there, so the failed
        // commit did not remove it.
        reopen();
        assertNotNull(repo.getEObject(EMFUtil.getProxyURI(artifact.eClass(), artifact.getGuid()), true));
    }

    @Test
    public void noOtherWriteStartsBeforeTheObserversAreTold() throws Exception {
        final CountDownLatch started = new CountDownLatch(1);
        final Thread next = new Thread() {
            public void run() {
                repo.startWrite(ADMIN);
                started.countDown();
                repo.endWrite(false);
            }
        };
        final List<Boolean> startedWhileTold = new ArrayList<Boolean>();
        whileTold = new Runnable() {
            public void run() {
                next.start();
                try {
                    startedWhileTold.add(started.await(1, TimeUnit.SECONDS));
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        };
        try {
            repo.startWrite(ADMIN);
            repo.persist(SOA_NetworkFactory.eINSTANCE.createArtifact());
            repo.endWrite(true);
        } finally {
            // Cleared in finally so that later commits do not run the runnable again and start the
            // finished thread a second time.
            whileTold = null;
        }
        // The second write starts once the first has returned and ends with a rollback, so joining
        // leaves no write open for close().
        next.join();
        assertEquals(Collections.singletonList(false), startedWhileTold);
    }

    @Test
    public void commitsTellTheObserversAndAreAudited() throws Exception {
        repo.startWrite(ADMIN);
        Artifact artifact = SOA_NetworkFactory.eINSTANCE.createArtifact();
        artifact.setName("lib-a");
        repo.persist(artifact);
        repo.endWrite(true);
        assertEquals(1, EVENTS.size());
        DataChangeEvent created = EVENTS.get(0);
        assertEquals(DataChangeKind.CREATE, created.getChangeKind());
        assertEquals(artifact.getGuid(), created.getTargetGuid());
        assertEquals("lib-a", created.getTargetName());
        assertSame(artifact.eClass(), created.getTargetType());
        assertEquals("admin", created.getUserId());
        assertEquals("Administrator", created.getUserName());

        repo.startWrite(ADMIN);
        artifact.setName("lib-b");
        artifact.setOwner(admin());
        artifact.setExternal(false);
        repo.endWrite(true);
        assertEquals(2, EVENTS.size());
        DataChangeEvent modified = EVENTS.get(1);
        assertEquals(DataChangeKind.MODIFY, modified.getChangeKind());
        // Two deltas, for name and owner; setExternal(false) on the fresh artifact adds none.
        assertEquals(2, modified.getUpdatedFields().size());
        for (DataChangeFieldDelta delta : modified.getUpdatedFields()) {
            if (delta.getFieldDesc().getName().equals("name")) {
                assertEquals("lib-a", delta.getOldValue());
                assertEquals("lib-b", delta.getNewValue());
            } else {
                assertEquals("owner", delta.getFieldDesc().getName());
                assertNull(delta.getOldValue());
                // The owner delta records the user's userid as its new value, not the User object.
                assertEquals("admin", delta.getNewValue());
            }
        }
        assertEquals(2L, artifact.getGenerationNumber());

        repo.startWrite(ADMIN);
        // Removing the object from its resource's contents inside a write commits a delete and
        // fires a DELETE event.
        artifact.eResource().getContents().remove(artifact);
        repo.endWrite(true);
        assertEquals(DataChangeKind.DELETE, EVENTS.get(2).getChangeKind());
        assertEquals(3, EVENTS.size());

        reopen();
        // After reopening, the three commits are also found as stored AuditEvent objects.
        List<EObject> audits = ResourceSetQueryHandler.executeQuery(repo.getResourceSet(),
                RepositoryPackage.eINSTANCE.getAuditEvent(), true);
        assertEquals(3, audits.size());
        assertNull(repo.getEObject(EMFUtil.getProxyURI(artifact.eClass(), artifact.getGuid()), true));
    }

    @Test
    public void queriesFindObjectsInMemoryAndByTable() throws Exception {
        repo.startWrite(ADMIN);
        Folder root = (Folder) EcoreUtil.create(SOA_NetworkPackage.eINSTANCE.getFolder());
        root.setName("a");
        repo.persist(root);
        Folder child = (Folder) EcoreUtil.create(SOA_NetworkPackage.eINSTANCE.getFolder());
        child.setName("b");
        child.setParent(root);
        repo.persist(child);
        Artifact artifact = SOA_NetworkFactory.eINSTANCE.createArtifact();
        repo.persist(artifact);
        repo.endWrite(true);
        QueryResourceSet rs = repo.getResourceSet();

        // isnull:parent over Folder matches only the root, since the child's parent is set.
        Expression isRoot = (Expression) ExpressionSerializer.deserialize("isnull:parent");
        assertEquals(Collections.singletonList(root),
                ResourceSetQueryHandler.executeQuery(rs, SOA_NetworkPackage.eINSTANCE.getFolder(), isRoot, true));
        EClass folderContent = FolderPackage.eINSTANCE.getIFolderContent();
        // Over IFolderContent, a null expression with false finds nothing, while isnull:belongsTo
        // with true finds the artifact, and getTableClasses lists Artifact among the table classes
        // for that type.
        assertTrue(rs.executeQuery(folderContent, null, false).isEmpty());
        assertEquals(Collections.singletonList(artifact), rs.executeQuery(folderContent,
                (Expression) ExpressionSerializer.deserialize("isnull:belongsTo"), true));
        assertTrue(EMFSQLUtil.getTableClasses(folderContent, repo.getModelRegistry())
                .contains(SOA_NetworkPackage.eINSTANCE.getArtifact()));

        // The first resource is the JDBCResource; queryObjects takes a raw SQL condition on the
        // class's table, using columns such as name and userid.
        JDBCResource resource = (JDBCResource) rs.getResources().get(0);
        assertEquals(Collections.singletonList(child),
                resource.queryObjects(SOA_NetworkPackage.eINSTANCE.getFolder(), "name = 'b'"));
        assertEquals(1, resource.queryObjects(SecurityPackage.Literals.USER, "userid = 'admin'").size());
        // A malformed condition raises SQLException to the caller.
        try {
            resource.queryObjects(SOA_NetworkPackage.eINSTANCE.getFolder(), "name = = 'b'");
            fail("no SQLException");
        } catch (SQLException expected) {
            // bad SQL
        }
    }
}
