package com.gallerel.repository.maven;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.jar.JarOutputStream;

/**
 * Test helper: a Maven 2 repository in a folder, reached as a file:// URL, holding
 * com.example:lib-a:1.0 -> lib-b:1.0 -> lib-c:1.0 (poms and jars; lib-c also has a
 * system-scoped dependency on a jar outside the repository), and a settings.xml
 * whose local repository is in the same temp folder and whose central is mirrored
 * by an empty folder, so that nothing is fetched from the network.
 */
public final class FileMavenRepository {

    public static final String GROUP_ID = "com.example";

    /** The remote repository folder. */
    public final File remote;

    /** The settings.xml file. */
    public final File settings;

    /** The local repository folder named by the settings. */
    public final File local;

    public FileMavenRepository(File dir) throws IOException {
        remote = new File(dir, "remote");
        local = new File(dir, "local");
        settings = new File(dir, "settings.xml");
        File system = new File(dir, "system.jar");
        // An empty jar is still a valid archive, which is all resolution needs here.
        new JarOutputStream(new FileOutputStream(system)).close();
        // system.jar lies outside remote, so lib-c's system dependency is found only through its
        // path.
        addArtifact("lib-c", "<groupId>com.example.system</groupId><artifactId>system</artifactId><version>1.0</version>"
                    + "<scope>system</scope><systemPath>" + system.getAbsolutePath() + "</systemPath>");
        addArtifact("lib-b", "<groupId>" + GROUP_ID + "</groupId><artifactId>lib-c</artifactId><version>1.0</version>");
        addArtifact("lib-a", "<groupId>" + GROUP_ID + "</groupId><artifactId>lib-b</artifactId><version>1.0</version>");
        File empty = new File(dir, "central");
        empty.mkdirs();
        // The mirror sends every central request to an empty folder, so only remote can supply
        // artifacts.
        write(settings, "<settings><localRepository>" + local.getAbsolutePath() + "</localRepository>"
              + "<mirrors><mirror><id>no-central</id><mirrorOf>central</mirrorOf><url>"
              + empty.toURI() + "</url></mirror></mirrors></settings>");
    }

    /** @return the file:// URL of the remote repository */
    public java.net.URI getUrl() {
        return remote.toURI();
    }

    private void addArtifact(String artifactId, String dependency) throws IOException {
        // Dots in the group become folders, e.g. com/example/lib-b/1.0/lib-b-1.0.pom.
        File dir = new File(remote, GROUP_ID.replace('.', '/') + "/" + artifactId + "/1.0");
        dir.mkdirs();
        String deps = "<dependencies><dependency>" + dependency + "</dependency></dependencies>";
        write(new File(dir, artifactId + "-1.0.pom"), "<project><modelVersion>4.0.0</modelVersion><groupId>" + GROUP_ID
              + "</groupId><artifactId>" + artifactId + "</artifactId><version>1.0</version><packaging>jar</packaging>"
              + deps + "</project>");
        new JarOutputStream(new FileOutputStream(new File(dir, artifactId + "-1.0.jar"))).close();
    }

    private static void write(File file, String text) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            // Written as UTF-8 whatever the platform default is.
            out.write(text.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
