/*
 * Extends an artifact repository with a URL, an id, an index state and two timestamps, each read
 * and written by feature name through Features.
 */
package com.gallerel.soa.model;

import com.gallerel.soa.model.util.Features;

import java.net.URI;
import java.sql.Timestamp;

/**
 * A Maven repository, indexed by the depot.
 */
public interface MavenRepository extends ArtifactRepository {

    default URI getUrl() {
        return Features.get(this, "url");
    }

    default void setUrl(URI value) {
        Features.set(this, "url", value);
    }

    default String getId() {
        return Features.get(this, "id");
    }

    default void setId(String value) {
        Features.set(this, "id", value);
    }

    /**
     * Returns the stored IndexStates constant, whose numeric EMF value is its ordinal.
     */
    default IndexStates getIndexState() {
        return Features.get(this, "indexState");
    }

    default void setIndexState(IndexStates value) {
        Features.set(this, "indexState", value);
    }

    /**
     * Both timestamps use java.sql.Timestamp, which keeps nanoseconds on top of the millisecond
     * time of java.util.Date.
     */
    default Timestamp getLastIndexed() {
        return Features.get(this, "lastIndexed");
    }

    default void setLastIndexed(Timestamp value) {
        Features.set(this, "lastIndexed", value);
    }

    default Timestamp getNextIndex() {
        return Features.get(this, "nextIndex");
    }

    default void setNextIndex(Timestamp value) {
        Features.set(this, "nextIndex", value);
    }
}
