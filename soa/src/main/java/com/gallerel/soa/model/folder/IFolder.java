/*
 * Exposes a folder's parent, children and content by passing feature names to Features; SOAModel
 * defines these features, makes parent and children opposites, and pairs content with
 * IFolderContent's belongsTo.
 */
package com.gallerel.soa.model.folder;

import com.gallerel.soa.model.util.Features;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

/**
 * A folder: its parent, child folders and content.
 */
public interface IFolder extends EObject {

    default IFolder getParent() {
        return Features.get(this, "parent");
    }

    default void setParent(IFolder value) {
        Features.set(this, "parent", value);
    }

    default EList<IFolder> getChildren() {
        return Features.get(this, "children");
    }

    default EList<IFolderContent> getContent() {
        return Features.get(this, "content");
    }
}
