package com.atlassian.config;

/** Stand-in for the host's configuration exception: a setting is missing or wrong. */
public class ConfigurationException extends Exception {
    public ConfigurationException(String message) {
        super(message);
    }

    public ConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
