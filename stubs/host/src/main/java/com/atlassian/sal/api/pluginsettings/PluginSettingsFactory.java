package com.atlassian.sal.api.pluginsettings;

/** Stand-in for the host's plug-in settings factory: global settings and settings scoped to a key. */
public interface PluginSettingsFactory {
    PluginSettings createGlobalSettings();

    PluginSettings createSettingsForKey(String key);
}
