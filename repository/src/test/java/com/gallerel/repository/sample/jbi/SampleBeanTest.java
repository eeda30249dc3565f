/*
 * Captures System.out while a SampleBean is installed and uninstalled. Checks that its lifecycle
 * lines report prop2 with its value and prop1 and prop3 as not set.
 */
package com.gallerel.repository.sample.jbi;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The JBI sample's lifecycle lines, with the properties prop1..3 set or not.
 */
public class SampleBeanTest {

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream stdout;

    @Before
    public void captureOutput() {
        stdout = System.out;
        System.setOut(new PrintStream(out, true));
    }

    @After
    public void restore() {
        System.setOut(stdout);
        // The test sets only prop2, so only prop2 is cleared; the original stream is put back even
        // when an assertion failed.
        System.clearProperty("prop2");
    }

    @Test
    public void installedAndUninstalledLogTheirLines() {
        // prop1 is cleared in case the JVM has it set; prop3 is left as found, so the test relies
        // on it being unset.
        System.clearProperty("prop1");
        System.setProperty("prop2", "two");
        SampleBean bean = new SampleBean();
        bean.installed();
        bean.uninstalled();
        String log = out.toString();
        assertTrue(log.contains("FUSE Depot demo [JBI Service Unit] - >>> Installed >>>"));
        assertTrue(log.contains("Property name=\"prop1\" has not been set"));
        assertTrue(log.contains("Property name=\"prop2\" set to value \"two\""));
        assertTrue(log.contains("Property name=\"prop3\" has not been set"));
        assertTrue(log.contains(">>> Uninstalled >>>"));
    }
}
