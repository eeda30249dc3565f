/*
 * Builds an Atom entry from a repository resource in a fixed order: author, tag id, title and
 * updated date, then self, edit and delete links when a path is given, then the alternate content
 * link, and finally optional reference links. The protected methods are hooks. Most of them return
 * null, false or nothing here, so this base emits only the self and content links, with no edit
 * date, XHTML or summary. The options decide which content parts are attempted.
 */
package com.gallerel.repository.rest.atom;

import com.gallerel.repository.rest.Constants;
import com.gallerel.repository.rest.resource.Attribute;
import com.gallerel.repository.rest.resource.Resource;

import java.util.Date;
import java.util.UUID;
import java.util.logging.Logger;

import org.apache.abdera.factory.Factory;
import org.apache.abdera.model.AtomDate;
import org.apache.abdera.model.Element;
import org.apache.abdera.model.Entry;
import org.apache.abdera.model.Link;
import org.apache.abdera.model.Person;

public abstract class AbstractAtomEntryFactory implements AtomEntryFactory {

	/** Logger */
	private static final Logger LOG = Logger.getLogger(AbstractAtomEntryFactory.class.getName());
	
	/**
	 * A shared instance with every option on, used by the three-argument createEntry.
	 */
	private static final AtomEntryOptions DEFAULT_OPTIONS = new AtomEntryOptions();

	/**
	 * Created once at class load, so every resource without a usable timestamp gets this same
	 * date.
	 */
	private static final AtomDate DEFAULT_UPDATE_DATE = new AtomDate();

	protected Factory abderaFactory;

	public AbstractAtomEntryFactory() {
		abderaFactory = AbderaUtil.getAbderaFactory();
	}

	/* (non-Javadoc)
	 * @see com.gallerel.repository.rest.atom.AtomEntryFactory#createEntry(com.gallerel.repository.rest.resource.Resource, java.lang.String, java.lang.String)
	 */
	public Entry createEntry(Resource resource, String baseUri, String path) {
		return createEntry(resource, baseUri, path, DEFAULT_OPTIONS);
	}
	
	/* (non-Javadoc)
	 * @see com.gallerel.repository.rest.atom.AtomEntryFactory#createEntry(com.gallerel.repository.rest.resource.Resource, java.lang.String, java.lang.String, com.gallerel.repository.rest.atom.AtomEntryOptions)
	 */
	public Entry createEntry(final Resource resource, final String baseUri, final String path, final AtomEntryOptions options) {

		final Entry entry = abderaFactory.newEntry();
		
		AbderaUtil.setBaseUri(entry, baseUri);
		entry.addAuthor(getAuthor(resource));
		entry.setId(AbderaUtil.idToUrl(baseUri, getId(resource)));
		entry.setTitle(getTitle(resource));

		Date updated = getUpdated(resource);
		entry.setUpdated(updated); 

		if (addEditedDate()) {
			entry.setEdited(updated);
		}
		
		// Without a path no self, edit or delete link is built; the content link is still added,
		// but it has no href.
		if (path != null) {
			
			Link link;
			
			link = getSelfLink(resource, baseUri, path);
			if (link != null) {
				entry.addLink(link);
			}

			link = getEditLink(resource, baseUri, path);
			if (link != null) {
				entry.addLink(link);
			}

			link = getDeleteLink(resource, baseUri, path);
			if (link != null) {
				entry.addLink(link);
			}
		}

		addContent(entry, resource, baseUri, path, options);
		if (options.includeRelatedLinks()) {
			addReferenceLinks(entry, resource, baseUri);
		}
		return entry;
	}

	protected void addContent(final Entry entry, final Resource resource, final String baseUri, final String path, final AtomEntryOptions options) {

		Link contentLink = getResourceLink(resource, baseUri, path);
		
		// The element is built only when at least one option needs it, and the XHTML is derived
		// from that same element. getXhtml returns null here, so no XHTML content is set unless a
		// subclass overrides it.
		if (options.includeResource() || options.includeXhtml()) {
			
			Element element = getResourceElement(resource);

			if (element != null) {
				if (options.includeResource()) {

					contentLink.addComment("Inline XML representation of repository resource");
					contentLink.addExtension(element);
				}
				if (options.includeXhtml()) {
					String xhtml = getXhtml(entry.getTitle(), element);
					if (xhtml != null) {
						entry.setContentAsXhtml(xhtml);
					}
				}
			}
		}
				
		if (options.includeSummary()) {
			
			String summary = getSummary(resource);
			
			if (summary != null) {
				entry.setSummary(summary);
			}
		}
		// Added after any extension is attached, and added whatever the options are.
		entry.addLink(contentLink);
	}

	protected void addReferenceLinks(Entry entry, Resource resource,
			String baseUri) {
	}

	protected Element getResourceElement(final Resource resource) {
		return AbderaUtil.resourceToElement(resource);
	}

	protected String getSummary(Resource resource) {
		return null;
	}

	/**
	 * Each call for a resource with a missing or empty id draws a fresh random UUID, so separate
	 * calls for the same resource return different values.
	 */
	protected String getId(final Resource resource) {
		
		String id = resource.getId();
		
		if (id != null && !"".equals(id)) {
			return id;
		} else {
		
			// Uh-oh, no ID. Assign a new one
			LOG.warning("Resource " + resource.getName()  + " has no ID; generating GUID");
			return UUID.randomUUID().toString();
		}
	}

	protected Person getAuthor(final Resource resource) {
		Person author = abderaFactory.newAuthor();
		author.setName(Constants.ATOM_ENTRY_AUTHOR);
		return author;
	}
	
	/**
	 * Falls back from the resource name to the text of its first name attribute, and then to the
	 * empty string.
	 */
	protected String getTitle(final Resource resource) {
		
		String s = resource.getName();
		if (s != null) {
			return s;
		}
		
		Attribute a = resource.getFirstAttribute("name"); 
		
		if (a == null) {
			return "";
		}
		
		String name = a.getText();
		if (name == null) {
			return "";
		} else {
			return name;
		}
	}
	
	/**
	 * A Date object in the first timestamp attribute is used as it is. Otherwise its text is
	 * parsed by AtomDate, and a missing attribute or empty text gives the default date.
	 */
	protected Date getUpdated(final Resource resource) {

		Attribute a = resource.getFirstAttribute("timestamp");
		
		if (a == null) {
			return DEFAULT_UPDATE_DATE.getDate();
		}
		
		Object o = a.getObject();
		if (o instanceof Date) {
			return (Date)o;
		}
		
		String dateStr = a.getText();
		if (dateStr == null || "".equals(dateStr)) {
			return DEFAULT_UPDATE_DATE.getDate();
		} else {
			return new AtomDate(dateStr).getDate();
		}
		
	}
	
	/**
	 * For path /items and id 42 the href is /items/42.
	 */
	protected Link getSelfLink(final Resource resource, 
			final String baseUri, final String path) {
		return abderaFactory.newLink().setHref(path + '/' + getId(resource))
				.setRel(Link.REL_SELF).setMimeType(Constants.ATOM_CONTENT_TYPE);
	}
	

	/**
	 * Returns null, so createEntry adds no edit link; the delete and edited-date hooks below
	 * likewise add nothing.
	 */
	protected Link getEditLink(final Resource resource, final String baseUri, final String path) {
		return null;
	}

	protected Link getDeleteLink(final Resource resource, final String baseUri, final String path) {
		return null;
	}

	protected boolean addEditedDate() {
		return false;
	}
	
	/**
	 * Uses rel alternate with the entry content type, the form findXmlContent looks for when
	 * reading entries back. The href is path/id only when a path exists.
	 */
	protected Link getResourceLink(final Resource resource, final String baseUri, final String path) {
		
		Link link = abderaFactory.newLink()
			.setRel(Constants.RESOURCE_LINK_REL)
			.setMimeType(Constants.RESOURCE_CONTENT_TYPE)
			.setTitle(resource.getName());
		
		if (path != null) {
			link.setHref(path + '/' + getId(resource));
		}
		return link;
	}
	
	
	protected String getXhtml(final String title, final Element element) {
		return null;
	} 
	
	
}
