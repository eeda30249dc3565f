package com.gallerel.soa.model;

import com.gallerel.soa.model.repository.IRepositoryObject;

/**
 * An artifact installed in a container.
 */
public interface InstalledArtifact extends IRepositoryObject {
}
