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

    public Feed createFeed(String baseUri, String host, String title) {
        Feed feed = abderaFactory.newFeed();
        AbderaUtil.setBaseUri(feed, baseUri);
        feed.addAuthor(getAuthor(host));
        feed.setId(AbderaUtil.idToUrl(baseUri, getId(host)));
        feed.setTitle(getTitle(title, host));
        return feed;
    }

    protected String getId(String host) {
        return "collection/" + host;
    }

    protected String getTitle(String title, String host) {
        if (title == null) {
            return host;
        }
        return title;
    }

    protected Person getAuthor(String host) {
        Person author = abderaFactory.newAuthor();
        author.setName("FUSE Depot");
        return author;
    }

}
