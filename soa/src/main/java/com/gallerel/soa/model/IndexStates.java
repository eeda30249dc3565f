/*
 * Lists index states as an EMF enumerator.
 */
package com.gallerel.soa.model;

import org.eclipse.emf.common.util.Enumerator;

/**
 * The index state of a Maven repository.
 */
public enum IndexStates implements Enumerator {
    READY, INDEXING, FAILED;

    /**
     * The value is the ordinal: READY 0, INDEXING 1, FAILED 2, so reordering the constants changes
     * the values.
     */
    public int getValue() {
        return ordinal();
    }

    public String getName() {
        return name();
    }

    public String getLiteral() {
        return name();
    }
}
