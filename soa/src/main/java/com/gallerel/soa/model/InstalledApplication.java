package com.gallerel.soa.model;

import com.gallerel.soa.model.repository.IRepositoryObject;

/**
 * An application installed in a container.
 */
public interface InstalledApplication extends IRepositoryObject {
}
