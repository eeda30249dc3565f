/*
 * Builds an empty Atom feed for a collection path. createFeed takes a new feed from the shared
 * Abdera factory, then sets its base URI, a fixed author, an id made from the base URI and
 * "collection/" plus the path, and a title. Subclasses can override getId, getTitle and getAuthor
 * to change each part.
 */
package com.gallerel.repository.rest.rt.atom;

import com.gallerel.repository.rest.atom.AbderaUtil;

import org.apache.abdera.factory.Factory;
import org.apache.abdera.model.Feed;
import org.apache.abdera.model.Person;

/**
 * Simple feed factory.
 */
public class ServerAtomFeedFactory implements AtomFeedFactory {

    protected Factory abderaFactory = AbderaUtil.getAbderaFactory();

    public Feed createFeed(String baseUri, String path, String title) {
        Feed feed = abderaFactory.newFeed();
        AbderaUtil.setBaseUri(feed, baseUri);
        feed.addAuthor(getAuthor(path));
        feed.setId(AbderaUtil.idToUrl(baseUri, getId(path)));
        feed.setTitle(getTitle(title, path));
        return feed;
    }

    protected String getId(String path) {
        return "collection/" + path;
    }

    /**
     * A null title falls back to the path, so a feed for path "books" with no title is titled
     * "books".
     */
    protected String getTitle(String title, String path) {
        if (title == null) {
            return path;
        }
        return title;
    }

    protected Person getAuthor(String path) {
        Person author = abderaFactory.newAuthor();
        author.setName("FUSE Depot");
        return author;
    }

}
