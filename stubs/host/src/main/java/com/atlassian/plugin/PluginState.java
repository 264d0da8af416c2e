package com.atlassian.plugin;

/** Stand-in for the host's plug-in state. */
public enum PluginState {
    INSTALLED, ENABLING, ENABLED, DISABLING, DISABLED, UNINSTALLED
}
