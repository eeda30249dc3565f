package com.gallerel.soa.model.security;

import com.gallerel.soa.model.repository.IRepositoryObject;
import com.gallerel.soa.model.util.Features;

import org.eclipse.emf.common.util.EList;

/**
 * A role: the security areas its users may read, create, update and delete in.
 */
public interface Role extends IRepositoryObject {

    /**
     * The four lists are independent: an area in canUpdate is not put in canRead by this model.
     */
    default EList<SecurityArea> getCanRead() {
        return Features.get(this, "canRead");
    }

    default EList<SecurityArea> getCanCreate() {
        return Features.get(this, "canCreate");
    }

    default EList<SecurityArea> getCanUpdate() {
        return Features.get(this, "canUpdate");
    }

    default EList<SecurityArea> getCanDelete() {
        return Features.get(this, "canDelete");
    }
}
