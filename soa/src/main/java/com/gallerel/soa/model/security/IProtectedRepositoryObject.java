package com.gallerel.soa.model.security;

import com.gallerel.soa.model.repository.IPersistableObject;
import com.gallerel.soa.model.util.Features;

import org.eclipse.emf.common.util.EList;

/**
 * An object whose access is controlled by security areas and its own permissions.
 */
public interface IProtectedRepositoryObject extends IPersistableObject {

    default ObjectPermission getObjectControl() {
        return Features.get(this, "objectControl");
    }

    default void setObjectControl(ObjectPermission value) {
        Features.set(this, "objectControl", value);
    }

    /**
     * Many-valued, so there is no setter; areas are added and removed through the returned list,
     * which EMF keeps live.
     */
    default EList<SecurityArea> getSecurityAreas() {
        return Features.get(this, "securityAreas");
    }
}
