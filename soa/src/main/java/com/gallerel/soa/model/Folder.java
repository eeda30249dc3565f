package com.gallerel.soa.model;

import com.gallerel.soa.model.folder.IFolder;
import com.gallerel.soa.model.repository.IRepositoryObject;
import com.gallerel.soa.model.security.IProtectedRepositoryObject;

/**
 * A folder of the depot.
 */
public interface Folder extends IRepositoryObject, IFolder, IProtectedRepositoryObject {
}
