package com.gallerel.repository.rest.rt.atom;

import com.gallerel.repository.rest.atom.AbstractAtomEntryFactory;
import com.gallerel.repository.rest.atom.AtomEntryFactory;
import com.gallerel.repository.rest.resource.Reference;
import com.gallerel.repository.rest.resource.Resource;

import org.apache.abdera.model.Element;
import org.apache.abdera.model.Entry;
import org.apache.abdera.model.Link;

/**
 * Factory class for creating Atom Entries for Resources.
 * 
 */
public class ServerAtomEntryFactory extends AbstractAtomEntryFactory implements AtomEntryFactory {
    protected XhtmlWriter xhtmlWriter = new XhtmlWriter();


    @Override
    protected Link getEditLink(Resource resource, String baseUri, String path) {
        // An edit link appears only when the resource allows editing, so the entry itself tells a
        // client what it may do.
        return (resource.isEditable()) ? createLink(resource, path, "Edit") : null;
    }

    @Override
    protected Link getDeleteLink(Resource resource, String baseUri, String path) {
        return (resource.isDeletable()) ? createLink(resource, path, "Delete") : null;
    }

    /**
     * rel is the lower-cased title, "edit" or "delete". The href is relative, path + "/" + id,
     * e.g. "artifacts/Artifact-1". baseUri is not used.
     */
    private Link createLink(Resource resource, String path, String title) {
        return abderaFactory
                .newLink()
                .setHref(path + "/" + getId(resource))
                .setRel(title
                        .toLowerCase())
                .setMimeType("application/atom+xml")
                .setTitle(title + " Resource");
    }

    @Override
    protected boolean addEditedDate() {
        // Entries built on the server always carry an edited date.
        return true;
    }

    @Override
    protected String getXhtml(String title, Element element) {
        XhtmlWriter writer = getXhtmlWriter();
        // A subclass may return no writer, and then no XHTML is produced.
        if (writer == null) {
            return null;
        }
        return writer.toXhtml(title, element);
    }

    protected XhtmlWriter getXhtmlWriter() {
        return xhtmlWriter;
    }

    /**
     * Adds links to the atom:entry for all nested atom_server:reference elements.
     * {@inheritDoc}
     */
    @Override
    protected void addReferenceLinks(Entry entry, Resource resource, String baseUri) {
        // A reference with no href gives no link and is left out of the entry.
        for (Reference ref : resource.getAllReferences()) {
            Link link = getReferenceLink(ref, baseUri);
            if (link != null) {
                entry.addLink(link);
            }
        }
    }
    
    /**
     * The title reads "name: text", e.g. "tags: " followed by the reference text. The MIME type is
     * taken from the reference as is.
     */
    protected Link getReferenceLink(Reference reference,  String baseUri) {
        if (reference.getHref() == null) {
            return null;
        }
        StringBuilder title = new StringBuilder();
        title.append(reference.getName()).append(": ").append(reference.getText());
        return abderaFactory
        .newLink()
        .setHref(reference.getHref())
        .setRel("related")
        .setMimeType(reference.getType())
        .setTitle(title.toString());
    }
    
    /**
     * <p>
     * Get the content for the entry summary section of the Atom Entry. This is
     * pretty basic by default, just contains the resource name.
     * </p>
     * 
     * <p>
     * This simple implementation does not write out attribute and references
     * elements. Subclasses which do write out the attribute and child resource
     * elements should also include the attributes and references, at the very
     * least include comma separated 'key:value' in the text.
     * 
     * @param resource
     *            the resource.
     * @return the entry summary content.
     */
    @Override
    protected String getSummary(Resource resource) {
        return "Resource: " + resource.getName();
    }

}
