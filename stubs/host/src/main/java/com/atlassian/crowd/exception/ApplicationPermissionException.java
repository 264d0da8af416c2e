package com.atlassian.crowd.exception;

/** Stand-in for the host's directory error API: ApplicationPermissionException. */
public class ApplicationPermissionException extends CrowdException {
    public ApplicationPermissionException() {
    }

    public ApplicationPermissionException(String message) {
        super(message);
    }
}
