package com.gallerel.soa.repository.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Helpers for temporary files.
 */
public final class TempUtil {

    private TempUtil() {
    }

    /**
     * @return a new, empty directory under the system's temporary directory
     */
    public static File createTempDir() throws IOException {
        // Nothing here deletes the directory or its contents.
        return Files.createTempDirectory("depot").toFile();
    }
}
