/*
 * Converts repository resources to and from Abdera XML elements, using one shared Abdera engine
 * and factory built in the static block. resourceToElement walks a resource depth-first and writes
 * its attributes, references and nested resources as child elements. elementToResource reverses
 * this and rejects any child name it does not know. Atom entries carry that element as an
 * extension of their alternate link, which findXmlContent locates and getResource parses. Base
 * URIs are resolved by climbing parent elements until one carries xml:base.
 */
package com.gallerel.repository.rest.atom;

import com.gallerel.repository.rest.Constants;
import com.gallerel.repository.rest.resource.Attribute;
import com.gallerel.repository.rest.resource.Reference;
import com.gallerel.repository.rest.resource.Resource;
import com.gallerel.repository.rest.resource.ResourceFactory;
import com.gallerel.repository.rest.resource.ResourceFactoryImpl;

import java.util.logging.Logger;

import javax.xml.namespace.QName;

import org.apache.abdera.Abdera;
import org.apache.abdera.factory.Factory;
import org.apache.abdera.model.Base;
import org.apache.abdera.model.Element;
import org.apache.abdera.model.Entry;
import org.apache.abdera.model.Feed;
import org.apache.abdera.model.Link;

/**
 * The AbderaUtil class contains utility methods to assist with Abdera-related
 * chores
 */
public final class AbderaUtil {

	/** Logger */
	private static final Logger LOG = Logger.getLogger(AbderaUtil.class.getName());
	
	/** Authority name for TAGs we place in Atom entry IDs **/
	private static final String TAG_AUTHORITY = "com.gallerel";
	
	/** Date to be used when generating TAGs for Atom entry IDs **/
	private static final String TAG_DATE = "2008-02-10";

	/** The Abdera object */
	private static Abdera abdera;

	/** The Abdera Factory object */
	private static Factory abderaFactory;
	
	/** The resource factory */
	private static ResourceFactory resourceFactory = new ResourceFactoryImpl();

	/**
	 * Namespaced form of xml:base, checked when the lookup by the prefixed name finds nothing.
	 */
	private final static QName XML_BASE_QNAME =
			new QName("http://www.w3.org/XML/1998/namespace", "base");

	/*
	 * Static initializer block
	 */
	static {
		// Runs once at class load, and every method reads these same instances, so no setup call
		// is needed before use.
		abdera = new Abdera(new AbderaOSGiConfig());
		abderaFactory = abdera.getFactory();
	}

	private AbderaUtil() {
	}

	/**
	 * Returns the Abdera engine.
	 * <p>
	 * Use the {@link #getAbderaFactory()} method to obtain the Factory.
	 * 
	 * @return the Abdera engine
	 */
	public static Abdera getAbdera() {
		return abdera;
	}
	
	/**
	 * Returns the Abdera factory.
	 * @return the factory
	 */
	public static Factory getAbderaFactory() {
		return abderaFactory;
	}

	/**
	 * Converts a {@link Resource} to an {@link Element}
	 * 
	 * @param resource
	 *            the resource to convert
	 */
	public static Element resourceToElement(final Resource resource) {
		return resourceToElement(resource, null);
	}
	
	/**
	 * Passing a parent makes Abdera attach the new element to it, so recursive calls need not add
	 * children themselves; only the top call, with a null parent, returns a detached element.
	 * Children are written as attributes first, then references, then nested resources.
	 */
	private static Element resourceToElement(final Resource resource, final Element parent) {

		Element root;
		
		if (parent != null) {
			root = abderaFactory.newElement(Resource.RESOURCE_QNAME, parent);
		} else {
			root = abderaFactory.newElement(Resource.RESOURCE_QNAME);
		}
		
		addBaseAttributes(root, resource);
		addResourceAttributes(root, resource);

		for (Attribute a: resource.getAllAttributes()) {
			Element e = abderaFactory.newElement(Resource.ATTRIBUTE_QNAME, root); 
			addBaseAttributes(e, a);
			addAttributeAttributes(e, a);
		}
		
		for (Reference ref: resource.getAllReferences()) {
			Element e = abderaFactory.newElement(Resource.REFERENCE_QNAME, root); 
			addBaseAttributes(e, ref);
			addReferenceAttributes(e, ref);
		}
		
		for (Resource memb: resource.getResources()) {
			resourceToElement(memb, root);
		}
				
		return root;
	}
	
	
	/**
	 * Converts an {@link Element} to {@link Resource}
	 * @param element the element to convert
	 * @throws ResourceParseException if the Element could not be converted to a Resource;
	 * e.g. if the QName of the root Element is not {@link Resource#RESOURCE_QNAME}
	 */
	public static Resource elementToResource(final Element element) throws ResourceParseException {
		
		// Do some basic QName checking
		QName elementQName = element.getQName();
		if (!elementQName.equals(Resource.RESOURCE_QNAME)) {

			LOG.severe(
					"Expected " + Resource.RESOURCE_QNAME + 
					" when constructing resource " +
					"from Atom element but got " + elementQName);

			throw new ResourceParseException("Invalid QName " + 
				elementQName + "; expected " + Resource.RESOURCE_QNAME);
		}
				
		String name = element.getAttributeValue("name");
		Resource resource = resourceFactory.createResource(name);
		
		addBaseAttributes(resource, element);
		addResourceAttributes(resource, element);
		
		// Children are read in document order, and nested resources recurse; one unknown QName at
		// any depth aborts the whole conversion with ResourceParseException.
		for (Element e: element.getElements()) {
			
			QName qn = e.getQName();
			
			if (qn.equals(Resource.ATTRIBUTE_QNAME)) {
				Attribute attribute = elementToAttribute(e);
				resource.addAttribute(attribute);
			} else if (qn.equals(Resource.REFERENCE_QNAME)) {
				Reference reference = elementToReference(e);
				resource.addReference(reference);
			} else if (qn.equals(Resource.RESOURCE_QNAME)) {
				Resource child = elementToResource(e);
				resource.addResource(child);
			} else {
				
				LOG.severe(
						"Unknown element "+ qn + " found while when constructing" +
						" resource from Atom element " + e);
				// Not known; barf
				throw new ResourceParseException("Invalid Qname " + qn +
						"; expected one of " + Resource.RESOURCE_QNAME +
						", " + Resource.ATTRIBUTE_QNAME +
						" or " + Resource.REFERENCE_QNAME);
			}
		}
		
		return resource;
	}
	
	/**
	 * Set the "xml:base" attribute of the entry or Feed
	 * @param uri the URI to associate with the entity
	 * @return the given instance, for easy method chaining.
	 */
	public static Base setBaseUri(final Base base, final String uri) {
		// Only Entry and Feed get the attribute; any other Base is returned unchanged.
		if (base instanceof Entry) {
			((Entry) base).setAttributeValue("xml:base", uri);
		} else if (base instanceof Feed) {
			((Feed) base).setAttributeValue("xml:base", uri);
		}
		return base;
	}

	public static String getBaseUri(Base base) {
		
		// Any Base that is not an Element yields null.
		if (base instanceof Element) {
			
			return getBaseUriAttribute((Element)base);
			
		} else {
			
			// Only elements carry a base URI
			return null;
		}
	}
	
	/**
	 * Looks on the element first by the literal name xml:base, then by the namespaced QName, and
	 * climbs to the parent when both are absent. At the root the parent is null, getBaseUri
	 * returns null, and the search ends.
	 */
	private static String getBaseUriAttribute(final Element element) {

		if (element == null) {
			return null;
		}
		
		String base = element.getAttributeValue("xml:base");

		if (base == null) {
			base = element.getAttributeValue(XML_BASE_QNAME);
		}
		
		if (base == null) {
			return getBaseUri(element.getParentElement());
		} else {
			return base;
		}
	}
	
	/**
	 * Builds a tag URI from the fixed authority, TAG_DATE and the id: for id abc the result is
	 * "tag:" + TAG_AUTHORITY + "," + TAG_DATE + ":abc".
	 */
	public static String idToUrl(String baseUri, String id) {
		
		/**
		 * Generate a tag URI from the resource ID.
		 */
		StringBuilder b = new StringBuilder();
		b.append("tag:");
		b.append(TAG_AUTHORITY);
		b.append(",");
		b.append(TAG_DATE);
		b.append(":");
		b.append(id);
		return b.toString();
	}

	public static void addEntry(Feed feed, Resource memberResource) {
	}
	
	/**
	 * Writes the shared Base fields. min and max are written only when they differ from 1, which
	 * the reading overload treats as the default: a min of 0 is stored as "0", and a missing min
	 * reads back as 1. Text is set even when it is null.
	 */
	private static void addBaseAttributes(Element element, com.gallerel.repository.rest.resource.Base base) {
		String v;

		v = base.getBaseUri();
		if (v != null) {
			element.setAttributeValue("base", v);
		}
		
		v = base.getName();
		if (v != null) {
			element.setAttributeValue("name", v);
		}
		
		v = base.getEClass();
		if (v != null) {
			element.setAttributeValue("eclass", v);
		}

		int m = base.getMin();
		if (m != 1) {			
			element.setAttributeValue("min", Integer.toString(m));
		}

		m = base.getMax();
		if (m != 1) {			
			element.setAttributeValue("max", Integer.toString(m));
		}
		
		v = base.getType();
		if (v != null) {
			element.setAttributeValue("type", v);
		}
		v = base.getText();
		element.setText(v);
	}
	
	/**
	 * A null id or collection and an empty one are both omitted, so parsing cannot tell them
	 * apart.
	 */
	private static void addResourceAttributes(Element element, Resource resource) {

		String id = resource.getId();
		if (id != null && !"".equals(id)) {
			element.setAttributeValue("id", id);
		}

		String collection = resource.getCollection();
		if (collection != null && !"".equals(collection)) {
			element.setAttributeValue("collection", collection);
		}
	}
	
	private static void addAttributeAttributes(Element element, Attribute attribute) {
		if (attribute.isReadonly()) {
			element.setAttributeValue("readonly", "true");
		}
		if (attribute.isHidden()) {
			element.setAttributeValue("hidden", "true");
		}
	}
	
	/**
	 * size is written only when it is positive; elementToReference reads a missing size as 0
	 * through toInt.
	 */
	private static void addReferenceAttributes(Element element, Reference reference) {
		if (reference.isReadonly()) {
			element.setAttributeValue("readonly", "true");
		}
		
		String href = reference.getHref();
		if (href != null) {
			element.setAttributeValue("href", href);
		}
		
		href = reference.getCollectionHref();
		if (href != null) {
			element.setAttributeValue("collectionHref", href);
		}
		int size = reference.getSize();
		if (size > 0) {
			element.setAttributeValue("size", Integer.toString(size));
		}
	}
	
	/**
	 * Builds a Reference from its name attribute, the shared Base fields, both hrefs and the size.
	 */
	private static Reference elementToReference(Element element) {
		
		String s = element.getAttributeValue("name");
		Reference reference = resourceFactory.createReference(s);
		addBaseAttributes(reference, element);
		
		s = element.getAttributeValue("href");
		reference.setHref(s);

		s = element.getAttributeValue("collectionHref");
		reference.setCollectionHref(s);

		reference.setSize(toInt(element.getAttributeValue("size")));		

		return reference;
		
	}

	/**
	 * A flag is set only when the attribute is exactly "true"; any other value leaves the flag
	 * untouched.
	 */
	private static Attribute elementToAttribute(final Element element) {

		String name = element.getAttributeValue("name");
		Attribute attribute = resourceFactory.createAttribute(name);
		addBaseAttributes(attribute, element);
		
		if ("true".equals(element.getAttributeValue("readonly"))) {
			attribute.setReadonly(true);
		}
		if ("true".equals(element.getAttributeValue("hidden"))) {
			attribute.setHidden(true);
		}
		return attribute;
	}
	
	/**
	 * Mirrors the writer above: a missing min or max becomes 1, while a value that is present but
	 * not numeric becomes 0 through toInt.
	 */
	private static void addBaseAttributes(com.gallerel.repository.rest.resource.Base base, Element element) {

		String s;
		
		s = element.getAttributeValue("base");
		base.setBaseUri(s);
		
		s = element.getAttributeValue("type");
		base.setType(s);
		
		s = element.getAttributeValue("eclass");
		base.setEClass(s);
		
		s = element.getText();
		base.setText(s);
		
		int i = toInt(element.getAttributeValue("min"));
		base.setMin(element.getAttributeValue("min") == null ? 1 : i);

		i = toInt(element.getAttributeValue("max"));
		base.setMax(element.getAttributeValue("max") == null ? 1 : i);
		
		// TODO deal with all other attributes
	}
	
	/**
	 * Copies id and collection exactly as read, including when an attribute is absent.
	 */
	private static void addResourceAttributes(Resource resource, Element element) {

		String v; 
		
		v = element.getAttributeValue("id");
		resource.setId(v);
		
		v = element.getAttributeValue("collection");
		resource.setCollection(v);

	}
	
	/**
	 * Returns null both when the entry carries no resource element and when parsing fails; the
	 * failure is only logged, so callers cannot tell the two cases apart.
	 */
	public static Resource getResource(Entry entry) {
		Element el = findXmlContent(entry);

		if (el == null) {
			return null;
		} else {
			try {
				return elementToResource(el);
			} catch (ResourceParseException e) {
				LOG.severe("Failed to convert Atom entry to resource; exception " + e);
				return null;
			}
		}
		
	}
	
	/**
	 * Scans the alternate links for one whose type equals ATOM_ENTRY_CONTENT_TYPE exactly, and
	 * returns its first extension in Resource.NAMESPACE. A matching link that has no such
	 * extension is passed over, and the search goes on to the next link.
	 */
	public static Element findXmlContent(Entry entry) {

		for (Link link : entry.getLinks(Constants.RESOURCE_LINK_REL)) {

			if (Constants.ATOM_ENTRY_CONTENT_TYPE.equals(link.getAttributeValue("type"))) {

				for (Element e : link.<Element>getExtensions(Resource.NAMESPACE)) {
					return e;
				}
			}
		}

		return null;
	}

	/**
	 * An absent value gives 0 silently and an unparsable one gives 0 with a warning; for example
	 * "12" gives 12 and "x" gives 0.
	 */
	private static int toInt(String v) {
		if (v == null) {
			return 0;
		}
		try {
			return Integer.parseInt(v);
		} catch (NumberFormatException e) {
			LOG.warning("Attribute " + v + " is not a valid number; assuming 0");
			return 0;
		}

	}
	
}
