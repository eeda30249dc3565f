package com.gallerel.repository.rest.rt.atom;

import org.apache.abdera.model.Feed;

/**
 * A factory for creating Atom Feeds.
 * 
 */
public interface AtomFeedFactory {

    /**
     * Returns a feed without entries for the collection at path under baseUri.
     * ServerAtomFeedFactory accepts a null title.
     */
    Feed createFeed(String baseUri, String path, String title);

}
