package com.atlassian.crowd.model.group;

/** Stand-in for the host's directory model API: InternalDirectoryGroup. */
public interface InternalDirectoryGroup extends Group {
    boolean isLocal();
}
