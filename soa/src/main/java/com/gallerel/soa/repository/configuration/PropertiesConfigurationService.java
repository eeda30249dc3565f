/*
 * Reads a properties file once, in the constructor, into a string map that getConfiguration hands
 * out.
 */
package com.gallerel.soa.repository.configuration;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The configuration read from a properties file.
 */
public class PropertiesConfigurationService implements ConfigurationService {

    private final Map<String, String> configuration = new HashMap<String, String>();

    public PropertiesConfigurationService(String path) throws IOException {
        Properties props = new Properties();
        // A missing file throws FileNotFoundException; the finally closes the stream even when
        // loading fails.
        InputStream in = new FileInputStream(path);
        try {
            props.load(in);
        } finally {
            in.close();
        }
        for (String key : props.stringPropertyNames()) {
            configuration.put(key, props.getProperty(key));
        }
    }

    /**
     * Returns the same map on every call, so a change made through it is seen by every later
     * caller.
     */
    public Map<String, String> getConfiguration() {
        return configuration;
    }
}
