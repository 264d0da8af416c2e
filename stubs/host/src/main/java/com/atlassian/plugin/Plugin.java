package com.atlassian.plugin;

/** Stand-in for the host's plug-in API: one installed plug-in. */
public interface Plugin {
    String getKey();

    String getName();

    PluginInformation getPluginInformation();

    PluginState getPluginState();
}
