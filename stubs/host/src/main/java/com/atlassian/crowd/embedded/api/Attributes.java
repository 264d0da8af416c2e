package com.atlassian.crowd.embedded.api;

/** Stand-in for the host's embedded directory API: Attributes. */
public interface Attributes {
    java.util.Set<String> getValues(String key);

    String getValue(String key);

    java.util.Set<String> getKeys();

    boolean isEmpty();
}
