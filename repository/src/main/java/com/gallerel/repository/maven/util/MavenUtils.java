package com.gallerel.repository.maven.util;

import java.io.File;

import org.apache.maven.embedder.Configuration;
import org.apache.maven.embedder.ConfigurationValidationResult;
import org.apache.maven.embedder.DefaultConfiguration;
import org.apache.maven.embedder.MavenEmbedder;
import org.apache.maven.embedder.MavenEmbedderException;
import org.apache.maven.embedder.MavenEmbedderLogger;

/**
 * Utilities for maven.
 */
public final class MavenUtils {
    
    /**
     * Created eagerly. The class holds no state, so one shared instance serves all callers.
     */
    private static MavenUtils mavenUtils = new MavenUtils();

    private MavenUtils() {
        // no-op
    }
    
    public static MavenUtils getInstance() {
        return mavenUtils;
    }
    
    /**
     * Configures and creates a {@link MavenEmbedder}.
     * 
     * @param configPath path to a Maven user settings file, or null to use the default configuration
     * @return created maven embedder
     * @throws MavenEmbedderException if the configuration is not valid
     */
    public MavenEmbedder getMavenEmbedder(String configPath) throws MavenEmbedderException {
        
        // Unlike Resolver.resolve, this configuration gets no container customizer.
        Configuration configuration = null;
        if (configPath == null) {
            configuration = new DefaultConfiguration();
            // Use the classloader that loaded MavenEmbedder
            configuration.setClassLoader(MavenEmbedder.class.getClassLoader());
        } else {
            File configFile = new File(configPath);
            configuration = new DefaultConfiguration().setUserSettingsFile(configFile).setClassLoader(MavenEmbedder.class.getClassLoader());
        }
        
        MavenEmbedderLogger logger = new MavenDelegatingLogger();
        
        // Route embedder logging to java.util.logging
        configuration.setMavenEmbedderLogger(logger);

        // Created but not applied to the configuration
        new SpiderContainerCustomizer();
        
        // Validate the configuration, then build the embedder.
        ConfigurationValidationResult validationResult =
            MavenEmbedder.validateConfiguration(configuration);

        if (validationResult.isValid()) {
            MavenEmbedder embedder = new MavenEmbedder(configuration);
            // The same logger instance serves both the configuration and the built embedder.
            embedder.setLogger(logger);
            return embedder;
        } else {
            // A user settings error takes precedence over a global one as the cause; the cause is
            // null if neither is set.
            throw new MavenEmbedderException(validationResult.getUserSettingsException() != null
                ? validationResult.getUserSettingsException() : validationResult.getGlobalSettingsException());
        }
        
    }
    
    
    
    // Maps packagings whose file extension differs from the packaging name; others are returned unchanged
    public static String guessFileExtensionFromMavenPackaging(String packaging) {
        // For example, "bundle" gives "jar", "jbi-component" gives "zip", "war" gives "war", and
        // null gives null.
        if ("jbi-component".equals(packaging)) {
            return "zip";
        } else if ("jbi-service-assembly".equals(packaging)) {
            return "zip";
        } else if ("bundle".equals(packaging)) {
            return "jar";
        }
        return packaging;
    }
}
