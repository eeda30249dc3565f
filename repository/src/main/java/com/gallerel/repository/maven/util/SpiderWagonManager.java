package com.gallerel.repository.maven.util;

import org.apache.maven.artifact.Artifact;
import org.apache.maven.artifact.manager.DefaultWagonManager;
import org.apache.maven.artifact.repository.ArtifactRepository;
import org.apache.maven.wagon.ResourceDoesNotExistException;
import org.apache.maven.wagon.TransferFailedException;

/**
 * The embedder's WagonManager, as {@link SpiderContainerCustomizer} names it: Maven's own,
 * which also records on each artifact it downloads the remote repository it came from,
 * for SpiderArtifactResolver.
 */
public class SpiderWagonManager extends DefaultWagonManager {

    /**
     * The repository is recorded only when the download resolved the artifact. A failed fetch
     * leaves any earlier repository in place, so the last successful repository wins.
     */
    public void getArtifact(Artifact artifact, ArtifactRepository repository, boolean force)
        throws TransferFailedException, ResourceDoesNotExistException {
        super.getArtifact(artifact, repository, force);
        if (artifact.isResolved()) {
            artifact.setRepository(repository);
        }
    }
}
