package com.gallerel.soa.model;

import com.gallerel.soa.model.repository.IRepositoryObject;
import com.gallerel.soa.model.security.IProtectedRepositoryObject;

/**
 * A repository that artifacts are found in.
 */
public interface ArtifactRepository extends IRepositoryObject, IProtectedRepositoryObject {
}
