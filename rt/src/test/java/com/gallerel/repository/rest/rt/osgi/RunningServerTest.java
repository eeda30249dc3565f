package com.gallerel.repository.rest.rt.osgi;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.rules.TemporaryFolder;

/**
 * Tests against one server for the whole class, started as the README
 * starts it (see {@link DepotProcess}), with security on.
 */
public abstract class RunningServerTest {

    /**
     * One temporary folder serves the whole class and is deleted after it.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * All tests of a class share this server, so each one sees the data the others have created.
     */
    static DepotProcess server;

    @BeforeClass
    public static void start() throws Exception {
        server = new DepotProcess(tmp.newFolder("data"), false);
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }
}
