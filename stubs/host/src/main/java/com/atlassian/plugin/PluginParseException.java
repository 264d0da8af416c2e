package com.atlassian.plugin;

/** Stand-in for the host's exception for a bad module parameter in the plug-in descriptor. */
public class PluginParseException extends PluginException {
    public PluginParseException(String message) {
        super(message);
    }
}
