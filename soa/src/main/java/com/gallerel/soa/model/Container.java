/*
 * Describes a container with two lists of Property objects, properties and status, each read by
 * feature name through Features. Neither list has a setter.
 */
package com.gallerel.soa.model;

import com.gallerel.soa.model.folder.IFolderContent;
import com.gallerel.soa.model.repository.IRepositoryObject;
import com.gallerel.soa.model.repository.Property;
import com.gallerel.soa.model.security.IProtectedRepositoryObject;
import com.gallerel.soa.model.util.Features;

import org.eclipse.emf.common.util.EList;

/**
 * A container that applications are deployed in.
 */
public interface Container extends IRepositoryObject, IFolderContent, IProtectedRepositoryObject {

    default EList<Property> getProperties() {
        return Features.get(this, "properties");
    }

    default EList<Property> getStatus() {
        return Features.get(this, "status");
    }
}
