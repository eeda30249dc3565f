package com.gallerel.repository.rest.atom;

import com.gallerel.repository.rest.resource.Resource;

import org.apache.abdera.model.Entry;

public interface AtomEntryFactory {

	/**
	 * Creates a new Atom Entry, which will include an Atom representation
	 * of the repository resource.
	 * 
	 * @param resource
	 *            the resource to convert into an Atom entry
	 * @param baseUri
	 *            the base URI (typically derived from the request)
	 * @param path
	 *            the path under which the resource is addressed
	 * @return the converted Atom entry
	 */
	Entry createEntry(Resource resource, String baseUri, String path);

	/**
	 * Same as the three-argument form, but the options pick which parts are built: resource,
	 * XHTML, summary and related links.
	 */
	Entry createEntry(Resource resource, String baseUri, String path,
			AtomEntryOptions options);

}
