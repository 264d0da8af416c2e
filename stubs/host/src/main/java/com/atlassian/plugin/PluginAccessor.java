package com.atlassian.plugin;

import java.util.Collection;

/** Stand-in for the host's plug-in accessor: the installed plug-ins. */
public interface PluginAccessor {
    /** The plug-in with the key, or null. */
    Plugin getPlugin(String key);

    Collection<Plugin> getPlugins();
}
