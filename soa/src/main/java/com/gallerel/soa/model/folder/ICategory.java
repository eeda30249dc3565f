package com.gallerel.soa.model.folder;

import com.gallerel.soa.model.util.Features;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

/**
 * A category and the objects in it.
 */
public interface ICategory extends EObject {

    /**
     * The content is not contained and has no opposite, so an object may be listed in several
     * categories.
     */
    default EList<ICategorizable> getContent() {
        return Features.get(this, "content");
    }
}
