package com.atlassian.crowd.manager.directory;

import com.atlassian.crowd.exception.CrowdException;

/** Stand-in for the host's directory error API: DirectoryPermissionException. */
public class DirectoryPermissionException extends CrowdException {
    public DirectoryPermissionException() {
    }

    public DirectoryPermissionException(String message) {
        super(message);
    }
}
