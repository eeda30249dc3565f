package com.gallerel.soa.model.folder;

import com.gallerel.soa.model.util.Features;

import org.eclipse.emf.ecore.EObject;

/**
 * An object that can be put in a folder.
 */
public interface IFolderContent extends EObject {

    default IFolder getBelongsTo() {
        return Features.get(this, "belongsTo");
    }

    /**
     * belongsTo is the opposite of the folder's content, so setting it also adds this object
     * there.
     */
    default void setBelongsTo(IFolder value) {
        Features.set(this, "belongsTo", value);
    }
}
