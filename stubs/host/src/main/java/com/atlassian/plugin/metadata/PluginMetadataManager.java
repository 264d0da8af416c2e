package com.atlassian.plugin.metadata;

import com.atlassian.plugin.Plugin;

/** Stand-in for the host's plug-in metadata: whether a user (not the host) installed a plug-in. */
public interface PluginMetadataManager {
    boolean isUserInstalled(Plugin plugin);
}
