package com.norletor.smartregionapi;

import java.util.Map;

public interface IRegionService {

    /**
     * Public API
     * Returns url for specified service according to current region
     * @param serviceName request name (e.g. "panorama")
     */
    String getURL(String serviceName);

    /**
     * Public API
     * Return current region code
     */
    String getRegion();

    /**
     * Public API
     * Return all available regions
     */
    Map<String, String> getRegionNames();
}
