package com.atlassian.crowd.embedded.api;

/** Stand-in for the host's embedded directory API: DirectoryType. */
public enum DirectoryType {
    INTERNAL, CONNECTOR, DELEGATING, CROWD
}
