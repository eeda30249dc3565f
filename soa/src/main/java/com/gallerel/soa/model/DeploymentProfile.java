/*
 * Describes a deployment profile holding a list of its versions and two single references, current
 * and active, into those versioned profiles. All of them are read and written by feature name
 * through Features.
 */
package com.gallerel.soa.model;

import com.gallerel.soa.model.collaboration.ICollaboration;
import com.gallerel.soa.model.folder.ICategorizable;
import com.gallerel.soa.model.folder.IFolderContent;
import com.gallerel.soa.model.repository.IRepositoryObject;
import com.gallerel.soa.model.security.IProtectedRepositoryObject;
import com.gallerel.soa.model.userattributes.ITagged;
import com.gallerel.soa.model.util.Features;

import org.eclipse.emf.common.util.EList;

/**
 * A deployment profile and its versions.
 */
public interface DeploymentProfile extends IRepositoryObject, IFolderContent, ICategorizable, ICollaboration, ITagged, IProtectedRepositoryObject {

    default EList<VersionedProfile> getVersions() {
        return Features.get(this, "versions");
    }

    default VersionedProfile getCurrent() {
        return Features.get(this, "current");
    }

    default void setCurrent(VersionedProfile value) {
        Features.set(this, "current", value);
    }

    /**
     * Active and current are distinct features with their own setters. SOA_NetworkPackage exposes
     * the active reference directly through getDeploymentProfile_Active.
     */
    default VersionedProfile getActive() {
        return Features.get(this, "active");
    }

    default void setActive(VersionedProfile value) {
        Features.set(this, "active", value);
    }
}
