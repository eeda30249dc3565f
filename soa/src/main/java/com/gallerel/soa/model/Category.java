package com.gallerel.soa.model;

import com.gallerel.soa.model.folder.ICategory;
import com.gallerel.soa.model.repository.IRepositoryObject;

/**
 * A category of the depot.
 */
public interface Category extends IRepositoryObject, ICategory {
}
