package com.atlassian.sal.api.pluginsettings;

/**
 * Stand-in for the host's plug-in settings API: a persistent key/value store. Values are String,
 * java.util.List of String, java.util.Map of String to String or java.util.Properties.
 */
public interface PluginSettings {
    Object get(String key);

    Object put(String key, Object value);

    Object remove(String key);
}
