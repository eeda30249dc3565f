package com.gallerel.soa.model;

import com.gallerel.soa.model.repository.IRepositoryObject;
import com.gallerel.soa.model.util.Features;

import org.eclipse.emf.common.util.EList;

/**
 * A type of artifact, known by its markers (Maven packagings).
 */
public interface ArtifactType extends IRepositoryObject {

    /**
     * There is no setter; markers are edited through the returned list.
     */
    default EList<String> getMarkers() {
        return Features.get(this, "markers");
    }
}
