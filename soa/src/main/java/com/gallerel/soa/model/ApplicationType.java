package com.gallerel.soa.model;

import com.gallerel.soa.model.repository.IRepositoryObject;

/**
 * A type of application.
 */
public interface ApplicationType extends IRepositoryObject {
}
