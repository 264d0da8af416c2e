/*
 * Keeps only version, vendor and parameters; the real class adds description and vendor URL.
 */
package com.atlassian.plugin;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Stand-in for the host's plug-in information: the descriptor's plugin-info block. */
public class PluginInformation {
    private String version;
    private String vendorName;
    private final Map<String, String> parameters = new HashMap<>();

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getVendorName() {
        return vendorName;
    }

    public void setVendorName(String vendorName) {
        this.vendorName = vendorName;
    }

    public Map<String, String> getParameters() {
        return Collections.unmodifiableMap(parameters);
    }

    public void addParameter(String key, String value) {
        parameters.put(key, value);
    }
}
