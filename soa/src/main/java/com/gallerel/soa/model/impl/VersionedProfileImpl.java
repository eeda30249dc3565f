package com.gallerel.soa.model.impl;

import com.gallerel.soa.model.SOA_NetworkPackage;
import com.gallerel.soa.model.VersionedProfile;

/**
 * A {@link VersionedProfile} whose features are stored by {@link ModelObjectImpl}.
 */
public class VersionedProfileImpl extends ModelObjectImpl implements VersionedProfile {

    public VersionedProfileImpl() {
        // Takes its EClass from the package singleton, which must already exist.
        super(SOA_NetworkPackage.eINSTANCE.getVersionedProfile());
    }
}
