/*
 * Round-trips a Resource through Atom. ClientAtomEntryFactory turns the resource into an entry,
 * and the entry is written to XML and parsed back with AbderaUtil's Abdera parser. AbderaUtil then
 * rebuilds a Resource whose name, id, collection, class, attribute flags and text, reference
 * fields and nested resource must all match. A second test checks that an element with another
 * name is refused with ResourceParseException.
 */
package com.gallerel.repository.rest.atom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.gallerel.repository.rest.resource.Reference;
import com.gallerel.repository.rest.resource.Resource;
import com.gallerel.repository.rest.resource.ResourceFactoryImpl;

import java.io.StringReader;
import java.io.StringWriter;

import org.apache.abdera.model.Document;
import org.apache.abdera.model.Entry;
import org.junit.Test;

/**
 * Resource to Atom entry and back, through the Abdera instance of AbderaUtil.
 */
public class AbderaUtilTest {

    @Test
    public void resourceSurvivesAnAtomEntryWrittenAndParsed() throws Exception {
        ResourceFactoryImpl factory = new ResourceFactoryImpl();
        Resource resource = factory.createResource("artifact", "artifacts", "Artifact-1");
        resource.setEClass("model.Artifact");
        resource.addAttribute("name").setText("depot-api");
        // The password attribute carries only the hidden flag and no text, to check that the flag
        // survives on its own.
        resource.addAttribute("password").setHidden(true);
        resource.addAttribute("timestamp").setReadonly(true).setText("2008-02-10T12:00:00.000Z");
        Reference ref = resource.addReference("tags");
        ref.setHref("tags/Tag-1").setCollectionHref("tags").setSize(2).setReadonly(true);
        // A max of -1 is written and read back unchanged; min is never set here, and the read
        // reference reports 1.
        ref.setMax(-1);
        Resource version = factory.createResource("version", null, "Version-1");
        version.addAttribute("number").setText("1.0");
        // The nested version resource must come back as the only child resource, with its own
        // attribute.
        resource.addResource(version);

        Entry written = new ClientAtomEntryFactory().createEntry(resource, "http://localhost/repository/atom", "artifacts");
        StringWriter xml = new StringWriter();
        written.writeTo(xml);
        Document<Entry> doc = AbderaUtil.getAbdera().getParser().parse(new StringReader(xml.toString()));
        Resource read = AbderaUtil.getResource(doc.getRoot());

        assertEquals("artifact", read.getName());
        assertEquals("Artifact-1", read.getId());
        assertEquals("artifacts", read.getCollection());
        assertEquals("model.Artifact", read.getEClass());
        assertEquals("depot-api", read.getFirstAttribute("name").getText());
        assertTrue(read.getFirstAttribute("password").isHidden());
        assertTrue(read.getFirstAttribute("timestamp").isReadonly());
        assertEquals("2008-02-10T12:00:00.000Z", read.getFirstAttribute("timestamp").getText());
        Reference readRef = read.getFirstReference("tags");
        assertEquals("tags/Tag-1", readRef.getHref());
        assertEquals("tags", readRef.getCollectionHref());
        assertEquals(2, readRef.getSize());
        assertEquals(-1, readRef.getMax());
        assertEquals(1, readRef.getMin());
        assertEquals(1, read.getResources().size());
        assertEquals("Version-1", read.getResources().get(0).getId());
        assertEquals("1.0", read.getResources().get(0).getFirstAttribute("number").getText());
        // The entry's title carries the resource name.
        assertEquals("artifact", doc.getRoot().getTitle());
    }

    @Test
    public void elementWithAnotherNameIsRefused() {
        try {
            // A plain atom:entry from Abdera's factory has the Atom QName rather than a resource
            // element's, so the conversion fails with a message naming the invalid QName.
            AbderaUtil.elementToResource(AbderaUtil.getAbderaFactory().newEntry());
            fail("an atom:entry is no resource");
        } catch (ResourceParseException e) {
            assertTrue(e.getMessage().contains("Invalid QName"));
        }
    }
}
