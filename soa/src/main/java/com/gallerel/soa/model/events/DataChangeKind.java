package com.gallerel.soa.model.events;

import org.eclipse.emf.common.util.Enumerator;

/**
 * What happened to an object: created (0), deleted (1) or modified (2).
 */
public enum DataChangeKind implements Enumerator {
    /**
     * The numbers in the comment above are ordinals, so keep this order.
     */
    CREATE, DELETE, MODIFY;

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
