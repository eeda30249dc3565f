package com.gallerel.soa.model;

import com.gallerel.soa.model.collaboration.ICollaboration;
import com.gallerel.soa.model.folder.ICategorizable;
import com.gallerel.soa.model.folder.IFolderContent;
import com.gallerel.soa.model.repository.IRepositoryObject;
import com.gallerel.soa.model.repository.IVersionedObject;
import com.gallerel.soa.model.security.IProtectedRepositoryObject;
import com.gallerel.soa.model.userattributes.ITagged;

/**
 * An application.
 */
public interface Application extends IRepositoryObject, IVersionedObject, IFolderContent, ICategorizable, ICollaboration, ITagged, IProtectedRepositoryObject {
}
