/*
 * Tests the EMF model packages. Each class in the SOA model registry must belong to the package
 * registered under its nsURI, and each concrete one must be made by its package's factory. Loading
 * a package in a fresh class loader must also build the packages it refers to. Opposite references
 * must keep both ends in step, and objects with URI, enum and Timestamp values must keep them
 * through an XMI save and load.
 */
package com.gallerel.soa.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.gallerel.soa.model.collaboration.CollaborationPackage;
import com.gallerel.soa.model.events.DataChangeKind;
import com.gallerel.soa.model.events.EventsPackage;
import com.gallerel.soa.model.impl.SOAModel;
import com.gallerel.soa.model.repository.AuditEvent;
import com.gallerel.soa.model.repository.RepositoryFactory;
import com.gallerel.soa.model.repository.RepositoryPackage;
import com.gallerel.soa.repository.model.util.ModelHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceImpl;
import org.junit.Test;

public class ModelTest {

    @Test
    public void everyConcreteClassIsRegisteredAndCreatedByItsFactory() {
        Set<String> packages = new HashSet<String>();
        int created = 0;
        for (EClass eClass : ModelHelper.getSOAModelRegistry().getAllEClasses()) {
            EPackage p = eClass.getEPackage();
            // assertSame requires the very package instance the global registry holds, not just
            // one with the same nsURI.
            assertSame(p, EPackage.Registry.INSTANCE.getEPackage(p.getNsURI()));
            packages.add(p.getName());
            if (!eClass.isAbstract()) {
                EObject o = p.getEFactoryInstance().create(eClass);
                assertSame(eClass, o.eClass());
                // The factory's object must be an instance of the class's generated Java
                // interface, not just report the right EClass.
                assertTrue(eClass.getInstanceClass().isInstance(o));
                created++;
            }
        }
        // The registry spans exactly these nine package names and 33 concrete classes; adding or
        // removing a package or concrete class in the model changes these expected values.
        assertEquals(new HashSet<String>(Arrays.asList("model", "repository", "security", "scheduling",
            "userattributes", "collaboration", "folder", "notification", "events")), packages);
        assertEquals(33, created);
    }

    @Test
    public void touchingOnePackageFirstBuildsTheOthersItRefersTo() throws Exception {
        URL classes = SOAModel.class.getProtectionDomain().getCodeSource().getLocation();
        // A child-first loader: classes under com.gallerel.soa.model. are defined again from the
        // same code location instead of being delegated to the parent, so their static package
        // singletons start uninitialised here; all other classes, EMF included, come from the
        // parent.
        ClassLoader fresh = new URLClassLoader(new URL[] {classes}, getClass().getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.startsWith("com.gallerel.soa.model.")) {
                    return super.loadClass(name, resolve);
                }
                // Taking the class-loading lock and checking findLoadedClass first keeps a class
                // from being defined twice in this loader, which would throw LinkageError.
                synchronized (getClassLoadingLock(name)) {
                    Class<?> c = findLoadedClass(name);
                    return c != null ? c : findClass(name);
                }
            }
        };
        try {
            // Initialising CollaborationPackage.Literals in the fresh loader is the first touch of
            // that package; its owner reference must then have User from the security package as
            // its type, so that package was built as well.
            Object owner = Class.forName(CollaborationPackage.Literals.class.getName(), true, fresh)
                .getField("ICOLLABORATION__OWNER").get(null);
            assertEquals("User", ((EReference) owner).getEReferenceType().getName());
            assertEquals("security", ((EReference) owner).getEReferenceType().getEPackage().getName());
        } finally {
            // Package initialisation in the fresh loader puts its own instances into the global
            // EPackage.Registry; putting every SOAModel.ALL package back restores the instances
            // that tests such as the first one compare against.
            for (EPackage p : SOAModel.ALL) {
                EPackage.Registry.INSTANCE.put(p.getNsURI(), p);
            }
        }
    }

    @Test
    public void bothEndsOfAFolderReferenceStayInStep() {
        Folder a = (Folder) EcoreUtil.create(SOA_NetworkPackage.eINSTANCE.getFolder());
        Folder b = (Folder) EcoreUtil.create(SOA_NetworkPackage.eINSTANCE.getFolder());
        Artifact artifact = SOA_NetworkFactory.eINSTANCE.createArtifact();
        // content and belongsTo are two ends of one reference: setting belongsTo to b takes the
        // artifact out of a's content and into b's, and clearing b's content unsets belongsTo;
        // parent and children pair the same way.
        a.getContent().add(artifact);
        artifact.setBelongsTo(b);
        assertTrue(a.getContent().isEmpty());
        assertSame(artifact, b.getContent().get(0));
        b.setParent(a);
        assertSame(b, a.getChildren().get(0));
        b.getContent().clear();
        assertNull(artifact.getBelongsTo());
    }

    @Test
    public void objectsSurviveAnXmiRoundTrip() throws Exception {
        MavenRepository repo = SOA_NetworkFactory.eINSTANCE.createMavenRepository();
        // A URI, an enum value and a Timestamp exercise the conversion of data-type values to XMI
        // strings and back.
        repo.setUrl(new URI("http://localhost/maven2"));
        repo.setIndexState(IndexStates.INDEXING);
        repo.setLastIndexed(Timestamp.valueOf("2009-03-04 05:06:07.8"));
        Artifact artifact = SOA_NetworkFactory.eINSTANCE.createArtifact();
        artifact.setName("lib-a");
        artifact.getFoundIn().add(repo);
        Folder folder = (Folder) EcoreUtil.create(SOA_NetworkPackage.eINSTANCE.getFolder());
        folder.getContent().add(artifact);
        AuditEvent audit = RepositoryFactory.eINSTANCE.createAuditEvent();
        audit.setChangeKind(DataChangeKind.MODIFY);

        Resource out = new XMIResourceImpl();
        out.getContents().addAll(Arrays.asList(repo, artifact, folder, audit));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Save and load go through a byte array with no options; the loaded contents keep the
        // order in which they were added, which the index-based gets below rely on.
        out.save(bytes, Collections.emptyMap());
        Resource in = new XMIResourceImpl();
        in.load(new ByteArrayInputStream(bytes.toByteArray()), Collections.emptyMap());

        MavenRepository repo2 = (MavenRepository) in.getContents().get(0);
        Artifact artifact2 = (Artifact) in.getContents().get(1);
        assertEquals(URI.create("http://localhost/maven2"), repo2.getUrl());
        assertEquals(IndexStates.INDEXING, repo2.getIndexState());
        assertEquals(Timestamp.valueOf("2009-03-04 05:06:07.8"), repo2.getLastIndexed());
        // References between objects in one resource come back pointing at the loaded instances.
        assertSame(repo2, artifact2.getFoundIn().get(0));
        assertSame(in.getContents().get(2), artifact2.getBelongsTo());
        // Features never set come back at their defaults: modifiable true and version null.
        assertTrue(artifact2.isModifiable());
        assertNull(artifact2.getVersion());
        // The MODIFY literal keeps its integer value 2 after loading, and converts to its literal
        // name as a string.
        assertEquals(2, ((AuditEvent) in.getContents().get(3)).getChangeKind().getValue());
        assertEquals("MODIFY", EcoreUtil.convertToString(EventsPackage.eINSTANCE.getDataChangeKind(), DataChangeKind.MODIFY));
        assertEquals("guid", RepositoryPackage.Literals.IPERSISTABLE_OBJECT__GUID.getName());
    }
}
