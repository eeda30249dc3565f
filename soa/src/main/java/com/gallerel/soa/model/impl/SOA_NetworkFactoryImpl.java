/*
 * Typed creators for three model classes build their Impl with new instead of the inherited
 * reflective create(EClass), which still serves every other class of the model package.
 */
package com.gallerel.soa.model.impl;

import com.gallerel.soa.model.Artifact;
import com.gallerel.soa.model.MavenRepository;
import com.gallerel.soa.model.SOA_NetworkFactory;
import com.gallerel.soa.model.VersionedProfile;

/**
 * The factory of the EPackage "model".
 */
public class SOA_NetworkFactoryImpl extends ModelFactoryImpl implements SOA_NetworkFactory {

    public Artifact createArtifact() {
        return new ArtifactImpl();
    }

    public MavenRepository createMavenRepository() {
        return new MavenRepositoryImpl();
    }

    public VersionedProfile createVersionedProfile() {
        return new VersionedProfileImpl();
    }
}
