/*
 * Builds the whole Ecore metamodel of the SOA model in code when the class is initialized. Nine
 * EPackages are constructed as static fields, and the static block then fills them in four passes.
 * The first pass adds data types and enums, the second every EClass with its supertypes, the third
 * attributes and references, and the last the two pairs of opposite references. Because all
 * classes exist before any feature is added, a feature may point at any class, even its own. The
 * package getters and ModelFactoryImpl later find these elements by the simple names given here.
 */
package com.gallerel.soa.model.impl;

import com.gallerel.soa.model.Application;
import com.gallerel.soa.model.ApplicationType;
import com.gallerel.soa.model.Artifact;
import com.gallerel.soa.model.ArtifactRepository;
import com.gallerel.soa.model.ArtifactType;
import com.gallerel.soa.model.Category;
import com.gallerel.soa.model.ConfigurationOverride;
import com.gallerel.soa.model.Container;
import com.gallerel.soa.model.DeploymentProfile;
import com.gallerel.soa.model.Folder;
import com.gallerel.soa.model.IndexStates;
import com.gallerel.soa.model.InstalledApplication;
import com.gallerel.soa.model.InstalledArtifact;
import com.gallerel.soa.model.MavenRepository;
import com.gallerel.soa.model.SOA_NetworkPackage;
import com.gallerel.soa.model.StoredQuery;
import com.gallerel.soa.model.VersionedProfile;
import com.gallerel.soa.model.collaboration.CollaborationPackage;
import com.gallerel.soa.model.collaboration.Comment;
import com.gallerel.soa.model.collaboration.ICollaboration;
import com.gallerel.soa.model.collaboration.impl.CollaborationPackageImpl;
import com.gallerel.soa.model.events.DataChangeEvent;
import com.gallerel.soa.model.events.DataChangeFieldDelta;
import com.gallerel.soa.model.events.DataChangeKind;
import com.gallerel.soa.model.events.EventsPackage;
import com.gallerel.soa.model.events.impl.EventsPackageImpl;
import com.gallerel.soa.model.folder.FolderPackage;
import com.gallerel.soa.model.folder.ICategorizable;
import com.gallerel.soa.model.folder.ICategory;
import com.gallerel.soa.model.folder.IFolder;
import com.gallerel.soa.model.folder.IFolderContent;
import com.gallerel.soa.model.folder.impl.FolderPackageImpl;
import com.gallerel.soa.model.notification.CustomRecipient;
import com.gallerel.soa.model.notification.NotificationDefinition;
import com.gallerel.soa.model.notification.NotificationPackage;
import com.gallerel.soa.model.notification.NotificationRecipients;
import com.gallerel.soa.model.notification.NotificationScheme;
import com.gallerel.soa.model.notification.impl.NotificationPackageImpl;
import com.gallerel.soa.model.repository.AuditEvent;
import com.gallerel.soa.model.repository.IPersistableObject;
import com.gallerel.soa.model.repository.IRepositoryObject;
import com.gallerel.soa.model.repository.IVersionedObject;
import com.gallerel.soa.model.repository.Property;
import com.gallerel.soa.model.repository.RepositoryPackage;
import com.gallerel.soa.model.repository.Version;
import com.gallerel.soa.model.repository.impl.RepositoryPackageImpl;
import com.gallerel.soa.model.scheduling.ScheduledTask;
import com.gallerel.soa.model.scheduling.SchedulingPackage;
import com.gallerel.soa.model.scheduling.impl.SchedulingPackageImpl;
import com.gallerel.soa.model.security.IProtectedRepositoryObject;
import com.gallerel.soa.model.security.ObjectPermission;
import com.gallerel.soa.model.security.Role;
import com.gallerel.soa.model.security.SecurityArea;
import com.gallerel.soa.model.security.SecurityPackage;
import com.gallerel.soa.model.security.User;
import com.gallerel.soa.model.security.impl.SecurityPackageImpl;
import com.gallerel.soa.model.userattributes.ITagged;
import com.gallerel.soa.model.userattributes.TagDictionary;
import com.gallerel.soa.model.userattributes.UserAttributeDefinition;
import com.gallerel.soa.model.userattributes.UserAttributeValue;
import com.gallerel.soa.model.userattributes.UserAttributesPackage;
import com.gallerel.soa.model.userattributes.impl.UserAttributesPackageImpl;

import java.net.URI;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.emf.common.util.Enumerator;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EEnumLiteral;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;

/**
 * Builds the EPackages of the SOA model in one place and in one order, so that
 * the references between packages are safe, and registers them under their
 * nsURIs. Each XxxPackage.eINSTANCE is one of these constants.
 */
public final class SOAModel {

    /**
     * Java runs static initializers in textual order, so all nine packages exist, each with its
     * name, nsURI and factory, before the static block adds a single classifier to any of them.
     */
    public static final RepositoryPackage REPOSITORY = new RepositoryPackageImpl();
    public static final EventsPackage EVENTS = new EventsPackageImpl();
    public static final SecurityPackage SECURITY = new SecurityPackageImpl();
    public static final CollaborationPackage COLLABORATION = new CollaborationPackageImpl();
    public static final UserAttributesPackage USERATTRIBUTES = new UserAttributesPackageImpl();
    public static final FolderPackage FOLDER = new FolderPackageImpl();
    public static final SchedulingPackage SCHEDULING = new SchedulingPackageImpl();
    public static final NotificationPackage NOTIFICATION = new NotificationPackageImpl();
    public static final SOA_NetworkPackage MODEL = new SOA_NetworkPackageImpl();

    /** All packages of the model. */
    public static final List<EPackage> ALL = Collections.unmodifiableList(Arrays.<EPackage>asList(
            REPOSITORY, EVENTS, SECURITY, COLLABORATION, USERATTRIBUTES, FOLDER, SCHEDULING, NOTIFICATION, MODEL));

    /**
     * F creates the Ecore elements, and E supplies the built-in data types (EString, EBoolean,
     * ELong, EInt) and the metaclasses used as reference targets.
     */
    private static final EcoreFactory F = EcoreFactory.eINSTANCE;
    private static final EcorePackage E = EcorePackage.eINSTANCE;
    /**
     * An upper bound of MANY makes a feature many-valued; the helpers below receive either 1 or
     * MANY.
     */
    private static final int MANY = EReference.UNBOUNDED_MULTIPLICITY;

    static {
        // Data types and enums come first because attributes take them as types; Timestamp is used
        // by REPOSITORY, EVENTS and MODEL classes, and URI by MODEL classes.
        EDataType timestamp = dataType(REPOSITORY, "Timestamp", Timestamp.class);
        EDataType uri = dataType(REPOSITORY, "URI", URI.class);
        // The EEnum is named after the class of the first constant, with one literal per constant,
        // which is the name getIndexStates later looks up for IndexStates.
        EEnum dataChangeKind = enumeration(EVENTS, DataChangeKind.values());
        EEnum indexStates = enumeration(MODEL, IndexStates.values());
        // A supertype must be built before any class that lists it, and the local variables
        // enforce this order; true marks the class both abstract and interface.
        EClass iPersistableObject = eClass(REPOSITORY, IPersistableObject.class, true);
        // Every class that lists IRepositoryObject also inherits guid, timestamp and the other
        // bookkeeping attributes of IPersistableObject, plus name.
        EClass iRepositoryObject = eClass(REPOSITORY, IRepositoryObject.class, true, iPersistableObject);
        // IVersionedObject has no supertype; only Application and VersionedProfile list it, and
        // through it they own a Version.
        EClass iVersionedObject = eClass(REPOSITORY, IVersionedObject.class, true);
        EClass version = eClass(REPOSITORY, Version.class, false, iPersistableObject);
        EClass property = eClass(REPOSITORY, Property.class, false, iRepositoryObject);
        EClass auditEvent = eClass(REPOSITORY, AuditEvent.class, false, iPersistableObject);
        // The event classes, the notification classes and several mix-ins have no supertypes, so
        // they carry only the features added to them below.
        EClass dataChangeEvent = eClass(EVENTS, DataChangeEvent.class, false);
        EClass dataChangeFieldDelta = eClass(EVENTS, DataChangeFieldDelta.class, false);
        EClass securityArea = eClass(SECURITY, SecurityArea.class, false, iRepositoryObject);
        EClass role = eClass(SECURITY, Role.class, false, iRepositoryObject);
        EClass user = eClass(SECURITY, User.class, false, iRepositoryObject);
        EClass objectPermission = eClass(SECURITY, ObjectPermission.class, false, iPersistableObject);
        EClass iProtectedRepositoryObject = eClass(SECURITY, IProtectedRepositoryObject.class, true, iPersistableObject);
        EClass comment = eClass(COLLABORATION, Comment.class, false, iPersistableObject);
        EClass iCollaboration = eClass(COLLABORATION, ICollaboration.class, true);
        EClass userAttributeDefinition = eClass(USERATTRIBUTES, UserAttributeDefinition.class, false, iRepositoryObject);
        EClass tagDictionary = eClass(USERATTRIBUTES, TagDictionary.class, false, iRepositoryObject);
        EClass userAttributeValue = eClass(USERATTRIBUTES, UserAttributeValue.class, false, iPersistableObject);
        EClass iTagged = eClass(USERATTRIBUTES, ITagged.class, true);
        EClass iFolder = eClass(FOLDER, IFolder.class, true);
        EClass iFolderContent = eClass(FOLDER, IFolderContent.class, true);
        EClass iCategorizable = eClass(FOLDER, ICategorizable.class, true);
        EClass iCategory = eClass(FOLDER, ICategory.class, true);
        EClass scheduledTask = eClass(SCHEDULING, ScheduledTask.class, false, iRepositoryObject);
        EClass customRecipient = eClass(NOTIFICATION, CustomRecipient.class, false);
        EClass notificationRecipients = eClass(NOTIFICATION, NotificationRecipients.class, false);
        EClass notificationDefinition = eClass(NOTIFICATION, NotificationDefinition.class, false);
        EClass notificationScheme = eClass(NOTIFICATION, NotificationScheme.class, false);
        // In the MODEL classes, the order of supers sets the order of inherited features and so
        // their feature ids, which ModelObjectImpl maps between a mix-in and the concrete class.
        EClass artifactType = eClass(MODEL, ArtifactType.class, false, iRepositoryObject);
        // ApplicationType gets no features of its own, so its EClass is not kept in a variable;
        // the same holds for Folder, Category, InstalledArtifact and InstalledApplication.
        eClass(MODEL, ApplicationType.class, false, iRepositoryObject);
        EClass artifactRepository = eClass(MODEL, ArtifactRepository.class, false, iRepositoryObject, iProtectedRepositoryObject);
        // MavenRepository extends ArtifactRepository, so it inherits IRepositoryObject and
        // IProtectedRepositoryObject through it and adds only its url, id and index fields.
        EClass mavenRepository = eClass(MODEL, MavenRepository.class, false, artifactRepository);
        // Artifact does not list IVersionedObject, so its String attribute version never meets
        // that mix-in's Version reference; a class listing both would have two features named
        // version.
        EClass artifact = eClass(MODEL, Artifact.class, false, iRepositoryObject, iFolderContent, iCategorizable, iCollaboration, iTagged, iProtectedRepositoryObject);
        // Application is the only class with IVersionedObject together with the folder, category,
        // collaboration, tag and protection mix-ins; ConfigurationOverride and VersionedProfile
        // refer to it below.
        EClass application = eClass(MODEL, Application.class, false, iRepositoryObject, iVersionedObject, iFolderContent, iCategorizable, iCollaboration, iTagged, iProtectedRepositoryObject);
        eClass(MODEL, Folder.class, false, iRepositoryObject, iFolder, iProtectedRepositoryObject);
        eClass(MODEL, Category.class, false, iRepositoryObject, iCategory);
        EClass container = eClass(MODEL, Container.class, false, iRepositoryObject, iFolderContent, iProtectedRepositoryObject);
        EClass configurationOverride = eClass(MODEL, ConfigurationOverride.class, false, iRepositoryObject);
        EClass versionedProfile = eClass(MODEL, VersionedProfile.class, false, iRepositoryObject, iVersionedObject);
        EClass deploymentProfile = eClass(MODEL, DeploymentProfile.class, false, iRepositoryObject, iFolderContent, iCategorizable, iCollaboration, iTagged, iProtectedRepositoryObject);
        EClass storedQuery = eClass(MODEL, StoredQuery.class, false, iRepositoryObject, iFolderContent, iCategorizable, iProtectedRepositoryObject);
        eClass(MODEL, InstalledArtifact.class, false, iRepositoryObject);
        eClass(MODEL, InstalledApplication.class, false, iRepositoryObject);
        // guid becomes the ID attribute of IPersistableObject and so of every class that has it
        // among its supertypes.
        attribute(iPersistableObject, "guid", E.getEString(), 1).setID(true);
        attribute(iPersistableObject, "timestamp", timestamp, 1);
        attribute(iPersistableObject, "internal", E.getEBoolean(), 1);
        // The default literal is converted through the EBoolean data type, so a new object reads
        // modifiable as true until it is set otherwise.
        attribute(iPersistableObject, "modifiable", E.getEBoolean(), 1).setDefaultValueLiteral("true");
        attribute(iPersistableObject, "generationNumber", E.getELong(), 1);
        attribute(iPersistableObject, "createdBy", E.getEString(), 1);
        attribute(iPersistableObject, "lastEditedBy", E.getEString(), 1);
        // name is declared once on IRepositoryObject; NotificationDefinition declares its own name
        // because it has no supertype.
        attribute(iRepositoryObject, "name", E.getEString(), 1);
        // Containment true makes the Version owned by the versioned object: the object becomes its
        // container, and setting the Version moves it out of any earlier container.
        reference(iVersionedObject, "version", version, 1, true);
        attribute(version, "major", E.getEInt(), 1);
        attribute(version, "minor", E.getEInt(), 1);
        attribute(version, "micro", E.getEInt(), 1);
        attribute(version, "nano", E.getEInt(), 1);
        attribute(version, "qualifier", E.getEString(), 1);
        attribute(version, "originalString", E.getEString(), 1);
        attribute(property, "value", E.getEString(), 1);
        // AuditEvent and DataChangeEvent each declare their own changeKind, targetGuid and similar
        // features; they share no supertype, so editing one class's features leaves the other's
        // untouched.
        attribute(auditEvent, "changeKind", dataChangeKind, 1);
        attribute(auditEvent, "targetGuid", E.getEString(), 1);
        attribute(auditEvent, "targetType", E.getEString(), 1);
        attribute(auditEvent, "targetName", E.getEString(), 1);
        attribute(auditEvent, "userId", E.getEString(), 1);
        attribute(dataChangeEvent, "changeKind", dataChangeKind, 1);
        attribute(dataChangeEvent, "targetGuid", E.getEString(), 1);
        attribute(dataChangeEvent, "targetName", E.getEString(), 1);
        // Unlike AuditEvent's String targetType, this targetType points at an Ecore EClass, and
        // the reference is not containment, so the event never owns the metaclass.
        reference(dataChangeEvent, "targetType", E.getEClass(), 1, false);
        attribute(dataChangeEvent, "userId", E.getEString(), 1);
        attribute(dataChangeEvent, "userName", E.getEString(), 1);
        attribute(dataChangeEvent, "userEMail", E.getEString(), 1);
        attribute(dataChangeEvent, "timestamp", timestamp, 1);
        // The event owns its deltas; each delta names its feature through fieldDesc, which is a
        // plain reference into the metamodel.
        reference(dataChangeEvent, "updatedFields", dataChangeFieldDelta, MANY, true);
        reference(dataChangeFieldDelta, "fieldDesc", E.getEStructuralFeature(), 1, false);
        attribute(dataChangeFieldDelta, "oldValue", E.getEString(), 1);
        attribute(dataChangeFieldDelta, "newValue", E.getEString(), 1);
        // oldValues and newValues are String lists, and because attribute makes them non-unique
        // they may hold the same string more than once.
        attribute(dataChangeFieldDelta, "oldValues", E.getEString(), MANY);
        attribute(dataChangeFieldDelta, "newValues", E.getEString(), MANY);
        attribute(securityArea, "areaId", E.getEString(), 1);
        // Role and ObjectPermission only refer to security areas, users and roles, so removing one
        // from these lists leaves the object itself in place.
        reference(role, "canRead", securityArea, MANY, false);
        reference(role, "canCreate", securityArea, MANY, false);
        reference(role, "canUpdate", securityArea, MANY, false);
        reference(role, "canDelete", securityArea, MANY, false);
        attribute(user, "userid", E.getEString(), 1);
        attribute(user, "password", E.getEString(), 1);
        attribute(user, "email", E.getEString(), 1);
        reference(user, "roles", role, MANY, false);
        reference(objectPermission, "usersRead", user, MANY, false);
        reference(objectPermission, "usersUpdate", user, MANY, false);
        reference(objectPermission, "usersDelete", user, MANY, false);
        reference(objectPermission, "rolesRead", role, MANY, false);
        reference(objectPermission, "rolesUpdate", role, MANY, false);
        reference(objectPermission, "rolesDelete", role, MANY, false);
        // Each protected object owns exactly one ObjectPermission through objectControl, while its
        // security areas are shared references.
        reference(iProtectedRepositoryObject, "objectControl", objectPermission, 1, true);
        reference(iProtectedRepositoryObject, "securityAreas", securityArea, MANY, false);
        attribute(comment, "text", E.getEString(), 1);
        // owner and subscribers refer to users, while comments are owned by the collaboration
        // object.
        reference(iCollaboration, "owner", user, 1, false);
        reference(iCollaboration, "subscribers", user, MANY, false);
        reference(iCollaboration, "comments", comment, MANY, true);
        reference(tagDictionary, "attributeDefs", userAttributeDefinition, MANY, true);
        attribute(userAttributeValue, "value", E.getEString(), 1);
        reference(iTagged, "tags", userAttributeDefinition, MANY, false);
        // The four folder references are kept in variables so that the opposites calls at the end
        // can pair them once all four exist.
        EReference parentRef = reference(iFolder, "parent", iFolder, 1, false);
        EReference childrenRef = reference(iFolder, "children", iFolder, MANY, false);
        EReference contentRef = reference(iFolder, "content", iFolderContent, MANY, false);
        EReference belongsToRef = reference(iFolderContent, "belongsTo", iFolder, 1, false);
        // ICategory's content is a separate feature from IFolder's content, with no opposite and
        // no containment, so putting an object in a category leaves its belongsTo unchanged.
        reference(iCategory, "content", iCategorizable, MANY, false);
        attribute(scheduledTask, "password", E.getEString(), 1);
        attribute(notificationRecipients, "notifySubscribers", E.getEBoolean(), 1);
        reference(notificationRecipients, "customRecipients", customRecipient, MANY, true);
        attribute(notificationDefinition, "name", E.getEString(), 1);
        attribute(notificationDefinition, "rule", E.getEString(), 1);
        reference(notificationDefinition, "recipients", notificationRecipients, 1, true);
        attribute(notificationScheme, "emailSubjectPrefix", E.getEString(), 1);
        reference(notificationScheme, "notificationDefinitions", notificationDefinition, MANY, true);
        attribute(artifactType, "markers", E.getEString(), MANY);
        // url uses the URI data type, whose values ModelFactoryImpl converts with URI.create and
        // toString.
        attribute(mavenRepository, "url", uri, 1);
        attribute(mavenRepository, "id", E.getEString(), 1);
        attribute(mavenRepository, "indexState", indexStates, 1);
        attribute(mavenRepository, "lastIndexed", timestamp, 1);
        attribute(mavenRepository, "nextIndex", timestamp, 1);
        attribute(artifact, "uri", uri, 1);
        attribute(artifact, "fileName", E.getEString(), 1);
        attribute(artifact, "namespace", E.getEString(), 1);
        attribute(artifact, "version", E.getEString(), 1);
        attribute(artifact, "external", E.getEBoolean(), 1);
        // depends points from Artifact to Artifact, which works because every class was created in
        // the earlier pass; it is not containment, so one artifact can be a dependency of many.
        reference(artifact, "depends", artifact, MANY, false);
        reference(artifact, "foundIn", artifactRepository, MANY, false);
        reference(artifact, "type", artifactType, 1, false);
        // properties and status both own Property objects, and an object has only one container,
        // so adding a Property to one list takes it out of any other.
        reference(container, "properties", property, MANY, true);
        reference(container, "status", property, MANY, true);
        reference(configurationOverride, "application", application, 1, false);
        reference(versionedProfile, "applications", application, MANY, false);
        reference(versionedProfile, "configurationOverride", configurationOverride, MANY, true);
        attribute(versionedProfile, "publishNow", E.getEBoolean(), 1);
        reference(deploymentProfile, "versions", versionedProfile, MANY, true);
        // current and active only refer to a VersionedProfile; the owning list is versions.
        reference(deploymentProfile, "current", versionedProfile, 1, false);
        reference(deploymentProfile, "active", versionedProfile, 1, false);
        attribute(storedQuery, "category", E.getEString(), 1);
        attribute(storedQuery, "type", E.getEString(), 1);
        attribute(storedQuery, "query", E.getEString(), 1);
        // Opposites are set last, once both ends exist. After this, setting a folder's parent also
        // updates that parent's children, and adding content to a folder sets the content's
        // belongsTo, in both directions.
        opposites(parentRef, childrenRef);
        opposites(contentRef, belongsToRef);
    }

    /**
     * No instances: the class only holds constants, and its static block runs once when the class
     * is first initialized.
     */
    private SOAModel() {
    }

    /**
     * Creates a data type backed by the given Java class and adds it to the package, where
     * getEClassifier finds it by name.
     */
    private static EDataType dataType(EPackage p, String name, Class<?> type) {
        EDataType d = F.createEDataType();
        d.setName(name);
        d.setInstanceClass(type);
        p.getEClassifiers().add(d);
        return d;
    }

    /**
     * values[0] supplies the EEnum's name and instance class, so the array must not be empty. Each
     * literal keeps the constant's name and int value and holds the constant itself as its
     * instance.
     */
    private static EEnum enumeration(EPackage p, Enumerator... values) {
        EEnum e = F.createEEnum();
        e.setName(values[0].getClass().getSimpleName());
        e.setInstanceClass(values[0].getClass());
        for (Enumerator v : values) {
            EEnumLiteral l = F.createEEnumLiteral();
            l.setName(v.getName());
            l.setValue(v.getValue());
            l.setInstance(v);
            e.getELiterals().add(l);
        }
        p.getEClassifiers().add(e);
        return e;
    }

    /**
     * The EClass is named after the Java type's simple name, which is what findClass looks up, so
     * Artifact.class is found by findClass("Artifact"). Supertypes are added in the order given.
     */
    private static EClass eClass(EPackage p, Class<?> type, boolean isInterface, EClass... supers) {
        EClass c = F.createEClass();
        c.setName(type.getSimpleName());
        c.setInstanceClass(type);
        c.setAbstract(isInterface);
        c.setInterface(isInterface);
        c.getESuperTypes().addAll(Arrays.asList(supers));
        p.getEClassifiers().add(c);
        return c;
    }

    /**
     * Every attribute is made non-unique, so a many-valued one accepts duplicates; upper is 1 for
     * a single value or MANY for a list.
     */
    private static EAttribute attribute(EClass c, String name, EClassifier type, int upper) {
        EAttribute a = F.createEAttribute();
        a.setName(name);
        a.setEType(type);
        a.setUpperBound(upper);
        a.setUnique(false);
        c.getEStructuralFeatures().add(a);
        return a;
    }

    /**
     * containment decides ownership: true makes this object the target's container, and false
     * leaves a plain cross-reference; uniqueness keeps EMF's default.
     */
    private static EReference reference(EClass c, String name, EClass type, int upper, boolean containment) {
        EReference r = F.createEReference();
        r.setName(name);
        r.setEType(type);
        r.setUpperBound(upper);
        r.setContainment(containment);
        c.getEStructuralFeatures().add(r);
        return r;
    }

    /**
     * Each end names the other; setting only one end would leave the pair one-sided.
     */
    private static void opposites(EReference a, EReference b) {
        a.setEOpposite(b);
        b.setEOpposite(a);
    }
}
