/*
 * Describes one version of a deployment profile: the applications it holds, its configuration
 * overrides and a publishNow flag, all reached by feature name through Features.
 */
package com.gallerel.soa.model;

import com.gallerel.soa.model.repository.IRepositoryObject;
import com.gallerel.soa.model.repository.IVersionedObject;
import com.gallerel.soa.model.util.Features;

import org.eclipse.emf.common.util.EList;

/**
 * One version of a deployment profile.
 */
public interface VersionedProfile extends IRepositoryObject, IVersionedObject {

    default EList<Application> getApplications() {
        return Features.get(this, "applications");
    }

    default EList<ConfigurationOverride> getConfigurationOverride() {
        return Features.get(this, "configurationOverride");
    }

    /**
     * The result is unboxed to boolean, so the feature must hold a non-null Boolean.
     */
    default boolean isPublishNow() {
        return Features.get(this, "publishNow");
    }

    default void setPublishNow(boolean value) {
        Features.set(this, "publishNow", value);
    }
}
