/*
 * Extends Maven's default artifact resolver so that each artifact fetched from a repository leaves
 * a mavenUrl.txt beside its local file holding that repository's URL, which
 * Resolver.getRepositoryUrl reads back.
 */
package com.gallerel.repository.maven.resolve;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.apache.maven.artifact.Artifact;
import org.apache.maven.artifact.repository.ArtifactRepository;
import org.apache.maven.artifact.resolver.ArtifactNotFoundException;
import org.apache.maven.artifact.resolver.ArtifactResolutionException;
import org.apache.maven.artifact.resolver.DefaultArtifactResolver;

/**
 * We need to make sure that we can get the url that the maven artifact came from. 
 */
public class SpiderArtifactResolver 
    extends DefaultArtifactResolver {
    
    

    public void resolve(Artifact artifact,
                         List remoteRepositories,
                         ArtifactRepository localRepository)
        throws ArtifactResolutionException, ArtifactNotFoundException {
        
        // Resolution runs first so the artifact's file and repository are known before the URL is
        // recorded.
        resolveAlways(artifact, remoteRepositories, localRepository);
        if (artifact.getRepository() == null) {
            return; // not downloaded (system scope): no repository to record
        }
        
        File mavenUrlFile = null;
        File absoluteDir = artifact.getFile().getParentFile();
        mavenUrlFile = new File(absoluteDir.getAbsolutePath() + File.separatorChar + "mavenUrl.txt");
        System.out.println(" ## resolving artifact : " + artifact.getArtifactId() + " >> " + mavenUrlFile.getAbsolutePath());
        try {
            // The file is overwritten on every resolve and holds the bare URL with no newline, in
            // the platform default encoding. Write failures are printed, not thrown, so resolution
            // still succeeds.
            FileOutputStream fos = new FileOutputStream(mavenUrlFile);
            try {
                fos.write(artifact.getRepository().getUrl().getBytes());
            } finally {
                fos.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        
    }

    
}
