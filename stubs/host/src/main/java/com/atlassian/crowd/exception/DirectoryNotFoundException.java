package com.atlassian.crowd.exception;

/** Stand-in for the host's directory error API: DirectoryNotFoundException. */
public class DirectoryNotFoundException extends CrowdException {
    public DirectoryNotFoundException() {
    }

    public DirectoryNotFoundException(String message) {
        super(message);
    }
}
