/*
 * Describes an artifact as an EMF object whose properties are read and written by feature name
 * through Features rather than through fields. Each getter and setter pair shares only the name
 * string, so renaming a feature means changing both strings. The list-valued features depends and
 * foundIn have getters but no setters.
 */
package com.gallerel.soa.model;

import com.gallerel.soa.model.collaboration.ICollaboration;
import com.gallerel.soa.model.folder.ICategorizable;
import com.gallerel.soa.model.folder.IFolderContent;
import com.gallerel.soa.model.repository.IRepositoryObject;
import com.gallerel.soa.model.security.IProtectedRepositoryObject;
import com.gallerel.soa.model.userattributes.ITagged;
import com.gallerel.soa.model.util.Features;

import java.net.URI;

import org.eclipse.emf.common.util.EList;

/**
 * An artifact: a file with a name, namespace and version.
 */
public interface Artifact extends IRepositoryObject, IFolderContent, ICategorizable, ICollaboration, ITagged, IProtectedRepositoryObject {

    default URI getUri() {
        return Features.get(this, "uri");
    }

    default void setUri(URI value) {
        Features.set(this, "uri", value);
    }

    default String getFileName() {
        return Features.get(this, "fileName");
    }

    default void setFileName(String value) {
        Features.set(this, "fileName", value);
    }

    default String getNamespace() {
        return Features.get(this, "namespace");
    }

    default void setNamespace(String value) {
        Features.set(this, "namespace", value);
    }

    default String getVersion() {
        return Features.get(this, "version");
    }

    default void setVersion(String value) {
        Features.set(this, "version", value);
    }

    /**
     * The result is unboxed to boolean, so the external feature must hold a non-null Boolean.
     */
    default boolean isExternal() {
        return Features.get(this, "external");
    }

    default void setExternal(boolean value) {
        Features.set(this, "external", value);
    }

    default EList<Artifact> getDepends() {
        return Features.get(this, "depends");
    }

    default EList<ArtifactRepository> getFoundIn() {
        return Features.get(this, "foundIn");
    }

    /**
     * The type is a single ArtifactType reference; its markers list is what describes the kind of
     * artifact.
     */
    default ArtifactType getType() {
        return Features.get(this, "type");
    }

    default void setType(ArtifactType value) {
        Features.set(this, "type", value);
    }
}
