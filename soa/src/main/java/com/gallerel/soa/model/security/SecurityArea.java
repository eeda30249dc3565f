package com.gallerel.soa.model.security;

import com.gallerel.soa.model.repository.IRepositoryObject;
import com.gallerel.soa.model.util.Features;

/**
 * An area that roles may read, create, update or delete in.
 */
public interface SecurityArea extends IRepositoryObject {

    /**
     * areaId is a string of its own, apart from the guid and the inherited name.
     */
    default String getAreaId() {
        return Features.get(this, "areaId");
    }

    default void setAreaId(String value) {
        Features.set(this, "areaId", value);
    }
}
