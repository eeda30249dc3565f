/*
 * Keeps every repository object in memory in one JDBC-backed resource and guards it with a
 * read/write lock. The constructor opens the database, picks the table classes and, when open
 * reports a fresh database, loads and saves the bootstrap objects. A write runs from startWrite to
 * endWrite on one thread: startWrite takes the write lock and starts a ChangeRecorder whose hook
 * stamps editors. endWrite either calls commit, which turns the recorded changes into events,
 * stamps and saves the written objects and adds audit objects, or reverts the recording. The
 * writer and recorder fields are set only by startWrite and cleared by endWrite.
 */
package com.gallerel.soa.repository.impl;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.change.ChangeDescription;
import org.eclipse.emf.ecore.change.FeatureChange;
import org.eclipse.emf.ecore.change.util.ChangeRecorder;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceImpl;

import com.gallerel.repository.db.Database;
import com.gallerel.repository.db.DatabaseResolver;
import com.gallerel.repository.event.DataChangeAdapter;
import com.gallerel.soa.expression.Equals;
import com.gallerel.soa.model.collaboration.CollaborationPackage;
import com.gallerel.soa.model.events.DataChangeEvent;
import com.gallerel.soa.model.events.DataChangeFieldDelta;
import com.gallerel.soa.model.events.DataChangeKind;
import com.gallerel.soa.model.events.EventsFactory;
import com.gallerel.soa.model.repository.AuditEvent;
import com.gallerel.soa.model.repository.IPersistableObject;
import com.gallerel.soa.model.repository.RepositoryFactory;
import com.gallerel.soa.model.security.SecurityPackage;
import com.gallerel.soa.model.security.User;
import com.gallerel.soa.repository.EMFUtil;
import com.gallerel.soa.repository.ModelRegistry;
import com.gallerel.soa.repository.SOARepository;
import com.gallerel.soa.repository.TransactionData;
import com.gallerel.soa.repository.configuration.ConfigurationService;
import com.gallerel.soa.repository.jdbc.EMFSQLUtil;
import com.gallerel.soa.repository.jdbc.resource.JDBCResource;
import com.gallerel.soa.repository.model.util.ModelHelper;
import com.gallerel.soa.resourceset.QueryResourceSet;
import com.gallerel.soa.resourceset.QueryResourceSetImpl;
import com.gallerel.soa.resourceset.ResourceSetQueryHandler;

/**
 * The repository: all objects in memory, in one {@link JDBCResource} kept in an
 * embedded Derby database at the configured {@link #DATABASE_URL}. Reads share a
 * lock; a write holds it alone and records its changes, which the end of the write
 * either stores, with {@link DataChangeEvent}s to the observers of
 * {@link DataChangeAdapter} and an AuditEvent per change, or undoes.
 */
public class SOARepositoryImpl implements SOARepository {

    private static final Logger LOG = Logger.getLogger(SOARepositoryImpl.class.getName());

    /** Configuration key of the database's JDBC URL, for example {@code jdbc:derby:/var/depot/db}. */
    public static final String DATABASE_URL = "database.url";

    private static final String DERBY_DRIVER = "org.apache.derby.jdbc.EmbeddedDriver";

    private static final String BOOTSTRAP_DATA = "/bootstrap.xmi";

    /**
     * markEdited and commit treat this feature apart, so setting it neither counts as an edit nor
     * re-enters markEdited.
     */
    private static final String LAST_EDITED_BY = "lastEditedBy";

    private final ModelRegistry modelRegistry = ModelHelper.getSOAModelRegistry();

    private final QueryResourceSetImpl resourceSet = new QueryResourceSetImpl();

    /**
     * Owned by the thread that took it, so endRead and endWrite must run on the thread that
     * started the transaction.
     */
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    private final Database database;

    private final Connection connection;

    private final JDBCResource resource;

    /** Holds the objects that a commit deleted while the observers are told, so that they can still find them. */
    private final Resource removed = new ResourceImpl(URI.createURI("soa:/removed"));

    private ChangeRecorder recorder;

    /**
     * Null outside a write or when startWrite got null; markEdited then does nothing and commit
     * stamps null as the user.
     */
    private TransactionData writer;

    /**
     * Opens the database at the configured URL, creating it, its tables and the
     * bootstrap objects when it does not exist yet, and reads all its objects.
     */
    public SOARepositoryImpl(ConfigurationService configuration) throws SQLException, IOException {
        database = DatabaseResolver.resolve(DERBY_DRIVER, configuration.getConfiguration().get(DATABASE_URL),
                null, null);
        database.createDatabase();
        connection = database.getConnection();
        List<EClass> tableClasses = new ArrayList<EClass>();
        for (EClass eclass : modelRegistry.getAllEClasses()) {
            if (EMFSQLUtil.isTableClass(eclass)) {
                tableClasses.add(eclass);
            }
        }
        resource = new JDBCResource(EMFUtil.REPOSITORY_URI, connection, tableClasses);
        // Once the resource is in the set, EMFUtil proxy URIs, REPOSITORY_URI with the guid as
        // fragment, resolve against it.
        resourceSet.getResources().add(resource);
        if (resource.open()) {
            bootstrap();
        }
    }

    /** Fills a new database with the objects of the bootstrap data file. */
    private void bootstrap() throws IOException, SQLException {
        Resource data = new XMIResourceImpl(URI.createURI(BOOTSTRAP_DATA));
        InputStream in = getClass().getResourceAsStream(BOOTSTRAP_DATA);
        try {
            data.load(in, null);
        } finally {
            in.close();
        }
        // addAll moves the loaded roots out of the XMI resource, since an object has only one
        // containing resource.
        resource.getContents().addAll(data.getContents());
        // Runs outside any write, so there is no recorder, no event and no audit object; only
        // timestamps are set before the save.
        List<EObject> objects = resource.getNewObjects();
        for (EObject eobject : objects) {
            ((IPersistableObject) eobject).setTimestamp(new Timestamp(System.currentTimeMillis()));
        }
        resource.save(objects, Collections.<EObject>emptyList());
        LOG.info("Stored the bootstrap data in the new database");
    }

    /**
     * Closes the database; the repository is of no use afterwards.
     */
    public void close() {
        try {
            connection.close();
        } catch (SQLException e) {
            LOG.log(Level.WARNING, "Error closing the database connection", e);
        }
        database.stop();
    }

    public QueryResourceSet getResourceSet() {
        return resourceSet;
    }

    public ModelRegistry getModelRegistry() {
        return modelRegistry;
    }

    public EObject getEObject(URI uri, boolean loadOnDemand) {
        return resourceSet.getEObject(uri, loadOnDemand);
    }

    public void persist(EObject eobject) {
        // An existing guid is kept; outside a write, writer is null, so creator and last editor
        // are set to null.
        EMFUtil.giveGuid(eobject, false);
        ((IPersistableObject) eobject).setTimestamp(new Timestamp(System.currentTimeMillis()));
        ((IPersistableObject) eobject).setCreatedBy(writer == null ? null : writer.getUserId());
        ((IPersistableObject) eobject).setLastEditedBy(writer == null ? null : writer.getUserId());
        resource.getContents().add(eobject);
    }

    /**
     * transData is unused. A thread holding a read lock must not call startWrite: the lock cannot
     * be upgraded and the thread would wait forever.
     */
    public void startRead(TransactionData transData) {
        lock.readLock().lock();
    }

    public void endRead(boolean success) {
        lock.readLock().unlock();
    }

    public void startWrite(TransactionData transData) {
        // Blocks until all reads and any other write have ended; writer and recorder are set only
        // after that, so one write at a time owns them.
        lock.writeLock().lock();
        writer = transData;
        // Constructing the recorder on the resource set starts recording at once, so each later
        // change in the set can be summarized or reverted by endWrite.
        recorder = new ChangeRecorder(resourceSet) {
            @Override
            public void notifyChanged(Notification notification) {
                super.notifyChanged(notification);
                // The isRecording check keeps markEdited quiet while endWrite reverts the changes
                // after endRecording.
                if (isRecording()) {
                    markEdited(notification);
                }
            }
        };
    }

    /**
     * Shows the writer as the last editor of a stored object as soon as one of its
     * stored features changes, and as the creator of a new object added to one;
     * the commit undoes the first when the object did not change.
     */
    private void markEdited(Notification notification) {
        Object feature = notification.getFeature();
        Object notifier = notification.getNotifier();
        Object value = notification.getNewValue();
        // Touches, unstored features and lastEditedBy itself are skipped; without the last check,
        // the setLastEditedBy below would notify the recorder and re-enter this method.
        if (writer == null || notification.isTouch() || !(feature instanceof EStructuralFeature)
                || !EMFSQLUtil.isStored((EStructuralFeature) feature)
                || LAST_EDITED_BY.equals(((EStructuralFeature) feature).getName())) {
            return;
        }
        if (notifier instanceof IPersistableObject && resource.isStored((EObject) notifier)) {
            ((IPersistableObject) notifier).setLastEditedBy(writer.getUserId());
        }
        // A new persistable value being set or added, e.g. a child added to a stored object's
        // list, gets the writer as creator and editor unless a creator is already set.
        if (value instanceof IPersistableObject && !resource.isStored((EObject) value)
                && ((IPersistableObject) value).getCreatedBy() == null) {
            ((IPersistableObject) value).setCreatedBy(writer.getUserId());
            ((IPersistableObject) value).setLastEditedBy(writer.getUserId());
        }
    }

    /**
     * Stores the changes of the write and tells the observers of {@link DataChangeAdapter},
     * under the read lock that the write lock is turned into, so that other reads go on and
     * no other write starts before they are told; or undoes the changes when not passed or
     * when storing fails.
     */
    public void endWrite(boolean passed) {
        // Stays null when the write is not passed or commit fails, and null is what selects the
        // undo below.
        List<DataChangeEvent> events = null;
        try {
            if (passed) {
                events = commit();
            }
        } catch (SQLException e) {
            // The finally block runs before this exception leaves, so the changes are reverted and
            // the lock released by the time the caller sees it.
            throw new IllegalStateException("Could not store the changes; they are undone", e);
        } finally {
            if (events == null) {
                // endRecording stops recording and apply reverts the model to its state at
                // startWrite, including changes commit itself made such as removed references and
                // added audit objects.
                recorder.endRecording().apply();
            }
            recorder.dispose();
            recorder = null;
            writer = null;
            if (events != null) {
                resourceSet.getResources().add(removed);
                // Taking the read lock while still holding the write lock is the downgrade
                // ReentrantReadWriteLock allows; the reverse order would let another write in
                // first.
                lock.readLock().lock();
            }
            lock.writeLock().unlock();
        }
        if (events == null) {
            return;
        }
        // If an observer throws, the finally still releases the lock and empties removed; the
        // stored changes stay.
        try {
            for (DataChangeEvent event : events) {
                DataChangeAdapter.getInstance().fireDataChanged(event);
            }
        } finally {
            // The read lock goes before the write lock is taken, since it cannot be upgraded; the
            // write lock is needed because readers may be walking the resource set.
            lock.readLock().unlock();
            lock.writeLock().lock();
            resourceSet.getResources().remove(removed);
            removed.getContents().clear();
            lock.writeLock().unlock();
        }
    }

    private List<DataChangeEvent> commit() throws SQLException {
        List<EObject> deleted = resource.getRemovedObjects();
        // no object keeps a reference to a deleted one; the search walks all objects, so only after a delete
        if (!deleted.isEmpty()) {
            // The removals happen while recording, so each referring object shows up in the
            // summary below and gets a MODIFY event when a stored feature changed.
            for (Map.Entry<EObject, Collection<EStructuralFeature.Setting>> usage
                    : EcoreUtil.UsageCrossReferencer.findAll(deleted, resource).entrySet()) {
                for (EStructuralFeature.Setting setting : usage.getValue()) {
                    EcoreUtil.remove(setting, usage.getKey());
                }
            }
        }
        // summarize takes the changes so far without ending recording, so the stamping and audit
        // objects added later can still be reverted if the save fails.
        ChangeDescription changes = recorder.summarize();
        Timestamp now = new Timestamp(System.currentTimeMillis());
        String userId = writer == null ? null : writer.getUserId();
        // May be null; the events then carry the user id but no name or e-mail.
        User user = findUser(userId);

        List<DataChangeEvent> events = new ArrayList<DataChangeEvent>();
        for (EObject changed : changes.getObjectChanges().keySet()) {
            for (EObject target : changed.eCrossReferences()) {
                if (target.eResource() == null && target instanceof IPersistableObject && !resource.isStored(target)) {
                    // a new object that a stored one refers to is stored too
                    resource.getContents().add(target);
                }
            }
        }
        // Each new object gets a CREATE event and the writer as creator; the list then also
        // collects the modified and audit objects to save.
        List<EObject> written = resource.getNewObjects();
        for (EObject eobject : written) {
            events.add(createEvent(DataChangeKind.CREATE, eobject, user, userId, now));
            ((IPersistableObject) eobject).setCreatedBy(userId);
        }
        for (EObject eobject : deleted) {
            events.add(createEvent(DataChangeKind.DELETE, eobject, user, userId, now));
        }
        for (Map.Entry<EObject, EList<FeatureChange>> entry : changes.getObjectChanges()) {
            EObject eobject = entry.getKey();
            if (eobject.eResource() == resource && resource.isStored(eobject)) {
                DataChangeEvent event = createEvent(DataChangeKind.MODIFY, eobject, user, userId, now);
                addDeltas(event, eobject, entry.getValue());
                // An object counts as modified only when a stored feature really differs: a name
                // set from A to B and back to A is recorded but yields no delta.
                if (!event.getUpdatedFields().isEmpty()) {
                    events.add(event);
                    written.add(eobject);
                } else {
                    // With no real change, applying the recorded change restores the lastEditedBy
                    // that markEdited overwrote, and the object is neither stamped nor saved.
                    for (FeatureChange change : entry.getValue()) {
                        if (LAST_EDITED_BY.equals(change.getFeatureName())) {
                            change.apply(eobject);
                        }
                    }
                }
            }
        }
        // Stamps each object to save; e.g. a stored object at generation 4 is saved as generation
        // 5.
        for (EObject eobject : written) {
            IPersistableObject po = (IPersistableObject) eobject;
            po.setLastEditedBy(userId);
            po.setTimestamp(now);
            po.setGenerationNumber(po.getGenerationNumber() + 1);
        }
        // Audit objects are added after the stamping loop, so they get no generation increment;
        // each takes the event's user and timestamp.
        for (DataChangeEvent event : events) {
            written.add(createAuditEvent(event));
        }
        // One call stores the new, modified and audit objects and deletes the removed ones; an
        // SQLException here makes endWrite revert everything.
        resource.save(written, deleted);
        for (EObject eobject : deleted) {
            // Only the topmost deleted objects move to removed; their deleted children come along
            // inside them.
            if (!deleted.contains(eobject.eContainer())) {
                removed.getContents().add(eobject);
            }
        }
        return events;
    }

    private User findUser(String userId) {
        try {
            List<EObject> users = ResourceSetQueryHandler.executeQuery(resourceSet, SecurityPackage.Literals.USER,
                    new Equals(SecurityPackage.Literals.USER__USERID.getName(), userId), true);
            return users.isEmpty() ? null : (User) users.get(0);
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Could not look up user " + userId, e);
            return null;
        }
    }

    private static DataChangeEvent createEvent(DataChangeKind kind, EObject eobject, User user, String userId,
            Timestamp now) {
        DataChangeEvent event = EventsFactory.eINSTANCE.createDataChangeEvent();
        event.setChangeKind(kind);
        event.setTargetGuid(EMFUtil.getGuid(eobject));
        event.setTargetType(eobject.eClass());
        event.setTargetName(toString(EMFUtil.getValue(eobject, "name")));
        event.setUserId(userId);
        if (user != null) {
            event.setUserName(user.getName());
            event.setUserEMail(user.getEmail());
        }
        event.setTimestamp(now);
        return event;
    }

    /**
     * Adds a field delta to the event for each stored feature whose value differs from the recorded old one.
     */
    private static void addDeltas(DataChangeEvent event, EObject eobject, List<FeatureChange> changes) {
        for (FeatureChange change : changes) {
            EStructuralFeature feature = change.getFeature();
            // lastEditedBy is left out so that stamping alone never makes an object count as
            // modified.
            if (!EMFSQLUtil.isStored(feature) || LAST_EDITED_BY.equals(feature.getName())) {
                continue;
            }
            // The FeatureChange holds the value at the start of the write; the current value is
            // read from the object.
            Object oldValue = change.getValue();
            Object newValue = eobject.eGet(feature);
            // Only comments added in this write give deltas, one per comment; removed comments
            // give none.
            if (feature == CollaborationPackage.Literals.ICOLLABORATION__COMMENTS) {
                // a delta a comment added, its text the new value
                for (Object value : (Collection<?>) newValue) {
                    if (!((Collection<?>) oldValue).contains(value)) {
                        DataChangeFieldDelta added = EventsFactory.eINSTANCE.createDataChangeFieldDelta();
                        added.setFieldDesc(feature);
                        added.setNewValue(toString(feature, value));
                        event.getUpdatedFields().add(added);
                    }
                }
                continue;
            }
            DataChangeFieldDelta delta = EventsFactory.eINSTANCE.createDataChangeFieldDelta();
            delta.setFieldDesc(feature);
            if (feature.isMany()) {
                // Lists compare in order, so [a, b] becoming [b, a] is a change, and both full
                // lists are recorded.
                if (new ArrayList<Object>((Collection<?>) oldValue).equals(newValue)) {
                    continue;
                }
                for (Object value : (Collection<?>) oldValue) {
                    delta.getOldValues().add(toString(feature, value));
                }
                for (Object value : (Collection<?>) newValue) {
                    delta.getNewValues().add(toString(feature, value));
                }
            } else {
                if (oldValue == null ? newValue == null : oldValue.equals(newValue)) {
                    continue;
                }
                delta.setOldValue(toString(feature, oldValue));
                delta.setNewValue(toString(feature, newValue));
            }
            event.getUpdatedFields().add(delta);
        }
    }

    /**
     * @return a feature's value as text: attributes in their EMF form, for a referenced object
     *         a User's userid, a Comment's text, else its name, else its guid
     */
    private static String toString(EStructuralFeature feature, Object value) {
        if (value == null) {
            return null;
        }
        // Converted with the data type's factory, the same text EMF uses when it serializes the
        // value.
        if (feature instanceof EAttribute) {
            return EcoreUtil.convertToString(((EAttribute) feature).getEAttributeType(), value);
        }
        // Tries userid, then text, then name; an object whose class has none of them, or whose
        // values are all null, is shown by its guid.
        EObject eobject = (EObject) value;
        Object text = EMFUtil.getValue(eobject, "userid");
        if (text == null) {
            text = EMFUtil.getValue(eobject, "text");
        }
        if (text == null) {
            text = EMFUtil.getValue(eobject, "name");
        }
        return text != null ? text.toString() : EMFUtil.getGuid(eobject);
    }

    private static String toString(Object value) {
        return value == null ? null : value.toString();
    }

    /** Records the event's change as an AuditEvent, a new root object. */
    private AuditEvent createAuditEvent(DataChangeEvent event) {
        AuditEvent audit = RepositoryFactory.eINSTANCE.createAuditEvent();
        audit.setChangeKind(event.getChangeKind());
        audit.setTargetGuid(event.getTargetGuid());
        audit.setTargetType(event.getTargetType().getName());
        audit.setTargetName(event.getTargetName());
        audit.setUserId(event.getUserId());
        audit.setCreatedBy(event.getUserId());
        audit.setTimestamp(event.getTimestamp());
        // Becomes a root of the repository resource; commit passes it to save in the written list.
        resource.getContents().add(audit);
        return audit;
    }
}
