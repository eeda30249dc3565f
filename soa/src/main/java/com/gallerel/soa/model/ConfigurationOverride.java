package com.gallerel.soa.model;

import com.gallerel.soa.model.repository.IRepositoryObject;
import com.gallerel.soa.model.util.Features;

/**
 * A configuration override of an application in a profile.
 */
public interface ConfigurationOverride extends IRepositoryObject {

    /**
     * application is a plain reference, so the override points at an Application it does not own.
     */
    default Application getApplication() {
        return Features.get(this, "application");
    }

    default void setApplication(Application value) {
        Features.set(this, "application", value);
    }
}
