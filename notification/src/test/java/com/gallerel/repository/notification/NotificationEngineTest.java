/*
 * Drives the notification engine end to end. A repository on Derby and a GreenMail SMTP server are
 * started once for the class, and the engine is started from the same properties and registered as
 * a data change observer. Three users are persisted at start. Each test writes in a transaction,
 * ends it, and reads the delivered mail through received(), which returns sorted 'address subject'
 * lines and empties the mailboxes. Tests that need a clean start call received() first, to drop
 * mail left by earlier writes on the shared repository.
 */
package com.gallerel.repository.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.eclipse.emf.ecore.util.EcoreUtil;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.gallerel.repository.event.DataChangeAdapter;
import com.gallerel.soa.model.Artifact;
import com.gallerel.soa.model.SOA_NetworkFactory;
import com.gallerel.soa.model.collaboration.CollaborationPackage;
import com.gallerel.soa.model.collaboration.Comment;
import com.gallerel.soa.model.events.EventsFactory;
import com.gallerel.soa.model.notification.NotificationDefinition;
import com.gallerel.soa.model.notification.NotificationFactory;
import com.gallerel.soa.model.security.SecurityFactory;
import com.gallerel.soa.model.security.User;
import com.gallerel.soa.repository.TransactionData;
import com.gallerel.soa.repository.configuration.PropertiesConfigurationService;
import com.gallerel.soa.repository.impl.SOARepositoryImpl;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.Message;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

/**
 * Notifications as the start wires them: the repository on Derby in a temporary
 * folder, the engine registered with DataChangeAdapter, mail to GreenMail on localhost.
 */
public class NotificationEngineTest {

    private static final TransactionData ADMIN = new TransactionData("admin", null);

    /**
     * Writes under this identity come from the owner user, whose own changes are not mailed back
     * to it; writes under ADMIN come from a user that owns and subscribes to nothing.
     */
    private static final TransactionData ALICE = new TransactionData("alice", null);

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static GreenMail mail;

    private static SOARepositoryImpl repo;

    private static NotificationEngine engine;

    private static User alice;

    private static User bob;

    private static User carol;

    @BeforeClass
    public static void start() throws Exception {
        // dynamicPort lets GreenMail choose a free port, which is then written into the properties
        // so the engine sends its mail there.
        mail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        mail.start();
        // Derby writes its log into the temporary folder instead of the working directory.
        System.setProperty("derby.stream.error.file", new File(tmp.getRoot(), "derby.log").getPath());
        File config = tmp.newFile("depot.properties");
        FileWriter out = new FileWriter(config);
        // Backslashes become slashes because a backslash is an escape character in a properties
        // file and would break a Windows path.
        out.write("database.url=jdbc:derby:" + new File(tmp.getRoot(), "db").getPath().replace('\\', '/') + "\n");
        out.write("mail.smtp.host=localhost\nmail.smtp.port=" + mail.getSmtp().getPort() + "\n");
        out.write("repository.mail.fromAddress=depot@localhost\n");
        out.close();
        PropertiesConfigurationService configuration = new PropertiesConfigurationService(config.getPath());
        repo = new SOARepositoryImpl(configuration);
        engine = new NotificationEngine(repo);
        engine.start(configuration.getConfiguration());
        // Registering the engine as an observer is what routes each committed change to it;
        // without this, no test would receive mail.
        DataChangeAdapter.getInstance().registerObserver(engine);

        repo.startWrite(ADMIN);
        alice = user("alice", "alice@example.org");
        bob = user("bob", "bob@example.org");
        // The third user has no email address, for the test that expects such a user to be skipped
        // with a log line.
        carol = user("carol", null);
        repo.endWrite(true);
    }

    @AfterClass
    public static void stop() {
        // Shutdown runs in reverse order of start: engine, then repository, then mail server.
        engine.stop();
        repo.close();
        mail.stop();
    }

    private static User user(String userid, String email) throws Exception {
        User user = SecurityFactory.eINSTANCE.createUser();
        user.setUserid(userid);
        user.setName(userid);
        user.setEmail(email);
        repo.persist(user);
        return user;
    }

    /**
     * Persists an artifact with the given owner, which may be null, and its subscribers; every
     * caller opens a write transaction around it.
     */
    private static Artifact artifact(String name, User owner, User... subscribers) throws Exception {
        Artifact artifact = SOA_NetworkFactory.eINSTANCE.createArtifact();
        artifact.setName(name);
        artifact.setOwner(owner);
        artifact.getSubscribers().addAll(Arrays.asList(subscribers));
        repo.persist(artifact);
        return artifact;
    }

    /** @return "address subject" of each mail received since the last call, sorted */
    private static List<String> received() throws Exception {
        List<String> mails = new ArrayList<String>();
        for (MimeMessage m : mail.getReceivedMessages()) {
            // Only the first TO recipient is read, so each mail stands for one recipient; sorting
            // removes delivery order, and the purge makes the next call start empty.
            mails.add(((InternetAddress) m.getRecipients(Message.RecipientType.TO)[0]).getAddress() + " "
                    + m.getSubject());
        }
        Collections.sort(mails);
        mail.purgeEmailFromAllMailboxes();
        return mails;
    }

    @Test
    public void changesMailTheSubscribersButNotTheOwnerWhoMadeThem() throws Exception {
        received();
        repo.startWrite(ALICE);
        Artifact artifact = artifact("lib-a", alice, bob);
        repo.endWrite(true);
        // The body is read before received() purges the mailbox; at this point the only mail is
        // the one to the subscriber.
        MimeMessage created = mail.getReceivedMessages()[0];
        assertTrue(GreenMailUtil.getBody(created).contains("Created by"));
        assertEquals(Arrays.asList("bob@example.org [FUSE Depot] Created: Artifact \"lib-a\""), received());

        repo.startWrite(ALICE);
        artifact.setExternal(true);
        repo.endWrite(true);
        assertEquals(Arrays.asList("bob@example.org [FUSE Depot] Updated: Artifact \"lib-a\""), received());

        // A comment added by someone other than the owner reaches the owner as well, so two mails
        // arrive this time.
        repo.startWrite(ADMIN);
        Comment comment = (Comment) EcoreUtil.create(CollaborationPackage.eINSTANCE.getComment());
        comment.setText("looks fine");
        artifact.getComments().add(comment);
        repo.endWrite(true);
        assertTrue(GreenMailUtil.getBody(mail.getReceivedMessages()[0]).contains("looks fine"));
        assertEquals(Arrays.asList("alice@example.org [FUSE Depot] Updated: Artifact \"lib-a\"",
                "bob@example.org [FUSE Depot] Updated: Artifact \"lib-a\""), received());

        repo.startWrite(ALICE);
        // Removing the artifact from its resource's contents deletes it.
        artifact.eResource().getContents().remove(artifact);
        repo.endWrite(true);
        assertEquals(Arrays.asList("bob@example.org [FUSE Depot] Deleted: Artifact \"lib-a\""), received());
    }

    @Test
    public void changingTheOwnerMailsTheOldAndTheNewOwner() throws Exception {
        repo.startWrite(ADMIN);
        Artifact artifact = artifact("lib-b", alice);
        repo.endWrite(true);
        // Discards the creation mail to the owner, so only the mails of the owner change are
        // compared.
        received();

        repo.startWrite(ADMIN);
        artifact.setOwner(bob);
        repo.endWrite(true);
        // Changing the owner mails both the previous and the new owner, though neither made the
        // change.
        assertEquals(Arrays.asList("alice@example.org [FUSE Depot] Updated: Artifact \"lib-b\"",
                "bob@example.org [FUSE Depot] Updated: Artifact \"lib-b\""), received());
    }

    @Test
    public void aUserWithoutAddressIsSkippedWithALogLine() throws Exception {
        final List<Object> skipped = new ArrayList<Object>();
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                // Collects the first log parameter, the user id, of each 'has no email address'
                // record from EmailDispatcher's logger.
                if (record.getMessage().contains("has no email address")) {
                    skipped.add(record.getParameters()[0]);
                }
            }

            public void flush() {
            }

            public void close() {
            }
        };
        Logger log = Logger.getLogger(EmailDispatcher.class.getName());
        log.addHandler(handler);
        received();
        try {
            repo.startWrite(ADMIN);
            // No owner, one subscriber without an address and one with an address: only the one
            // with an address gets mail.
            artifact("lib-c", null, carol, bob);
            repo.endWrite(true);
        } finally {
            // Removed in finally so the handler does not go on collecting during other tests, even
            // if the write fails.
            log.removeHandler(handler);
        }
        assertEquals(Arrays.asList("bob@example.org [FUSE Depot] Created: Artifact \"lib-c\""), received());
        assertEquals(Arrays.<Object>asList("carol"), skipped);
    }

    @Test
    public void noMatchingDefinitionMeansNoMail() throws Exception {
        repo.startWrite(ADMIN);
        Artifact artifact = artifact("lib-d", alice, bob);
        repo.endWrite(true);
        received();
        List<NotificationDefinition> definitions = engine.getDefaultScheme().getNotificationDefinitions();
        List<NotificationDefinition> all = new ArrayList<NotificationDefinition>(definitions);
        // The default scheme's list is changed in place, keeping only the definition named Owner,
        // which this change does not trigger; finally restores the full list because later tests
        // share the scheme.
        definitions.removeIf(d -> !"Owner".equals(d.getName()));
        try {
            repo.startWrite(ADMIN);
            artifact.setExternal(true);
            repo.endWrite(true);
        } finally {
            definitions.clear();
            definitions.addAll(all);
        }
        assertEquals(Collections.emptyList(), received());
    }

    @Test
    public void aRuleThatDoesNotParseMatchesNothing() {
        NotificationDefinition def = NotificationFactory.eINSTANCE.createNotificationDefinition();
        // A rule cut off after '=' cannot be parsed, and evaluate must then return false; an
        // exception would fail the test.
        def.setRule("changeKind = ");
        assertFalse(def.evaluate(EventsFactory.eINSTANCE.createDataChangeEvent()));
    }
}
