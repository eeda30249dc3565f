/*
 * Describes a stored query whose category, type and query text are string features, read and
 * written by name through Features.
 */
package com.gallerel.soa.model;

import com.gallerel.soa.model.folder.ICategorizable;
import com.gallerel.soa.model.folder.IFolderContent;
import com.gallerel.soa.model.repository.IRepositoryObject;
import com.gallerel.soa.model.security.IProtectedRepositoryObject;
import com.gallerel.soa.model.util.Features;

/**
 * A stored query: its type (emfql, sql, search), text and collection.
 */
public interface StoredQuery extends IRepositoryObject, IFolderContent, ICategorizable, IProtectedRepositoryObject {

    /**
     * This category is a plain string feature, separate from the ICategorizable membership the
     * interface also inherits.
     */
    default String getCategory() {
        return Features.get(this, "category");
    }

    default void setCategory(String value) {
        Features.set(this, "category", value);
    }

    /**
     * The type is a free string; nothing here limits it to a fixed set of values.
     */
    default String getType() {
        return Features.get(this, "type");
    }

    default void setType(String value) {
        Features.set(this, "type", value);
    }

    default String getQuery() {
        return Features.get(this, "query");
    }

    default void setQuery(String value) {
        Features.set(this, "query", value);
    }
}
