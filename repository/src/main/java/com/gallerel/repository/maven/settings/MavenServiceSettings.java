/*
 * Holds the property key names used to look up the repository config file, index directory,
 * repository index list and Maven settings location.
 */
package com.gallerel.repository.maven.settings;

public final class MavenServiceSettings {

    public static final String REPO_CONFIG_KEY = "java.util.repo.configfile";
    public static final String INDEX_DIRECTORY_KEY = "spider.index.dir";
    public static final String REPOSITORY_INDEX_LIST_KEY = "maven.repo.list";
    public static final String MAVEN_SETTINGS_LOCATION_KEY = "maven.settings";

    private MavenServiceSettings() {
    }

}
