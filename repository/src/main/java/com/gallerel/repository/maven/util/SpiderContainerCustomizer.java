/*
 * Changes a Plexus container's component descriptors so that the WagonManager and ArtifactResolver
 * roles are built from the project's own Spider implementations. Both descriptors must already be
 * registered when customize runs, because each lookup result is used without a check.
 */
package com.gallerel.repository.maven.util;

import org.apache.maven.embedder.ContainerCustomizer;
import org.codehaus.plexus.PlexusContainer;
import org.codehaus.plexus.component.repository.ComponentDescriptor;

public class SpiderContainerCustomizer implements ContainerCustomizer {


    /* (non-Javadoc)
     * @see org.apache.maven.embedder.ContainerCustomizer#customize(org.codehaus.plexus.PlexusContainer)
     */
    public void customize(PlexusContainer plexusContainer) {
        //customise the implementation of wagon manager used in plexus
        ComponentDescriptor<?> wagonManagerComponentDescriptor = 
            plexusContainer.getComponentDescriptor("org.apache.maven.artifact.manager.WagonManager");
        // The class is named by a string, so renaming or moving it is caught only when the
        // container instantiates the component.
        wagonManagerComponentDescriptor.setImplementation("com.gallerel.repository.maven.util.SpiderWagonManager");

        //customise the implementation of ArtifactResolver used in plexus
        ComponentDescriptor<?> artifactResolverComponentDescriptor = 
            plexusContainer.getComponentDescriptor("org.apache.maven.artifact.resolver.ArtifactResolver");
        // As with the wagon manager, only the descriptor's implementation class name changes.
        artifactResolverComponentDescriptor.setImplementation("com.gallerel.repository.maven.resolve.SpiderArtifactResolver");
    }

}
