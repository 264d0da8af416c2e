package com.atlassian.crowd.directory;

/** Stand-in for the host's directory API: InternalDirectory. */
public interface InternalDirectory extends RemoteDirectory {
}
