package com.atlassian.crowd.model.group;

/** Stand-in for the host's directory model API: Group. */
public interface Group extends com.atlassian.crowd.embedded.api.Group {
    long getDirectoryId();

    GroupType getType();

    boolean isActive();

    String getDescription();

    String getExternalId();
}
