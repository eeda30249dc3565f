package com.gallerel.soa.repository.configuration;

import java.util.Map;

/**
 * The configuration of the FUSE Depot, as key and value.
 */
public interface ConfigurationService {

    /**
     * A key missing from the configuration gives null from get.
     */
    Map<String, String> getConfiguration();
}
