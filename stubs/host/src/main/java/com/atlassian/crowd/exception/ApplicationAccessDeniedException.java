package com.atlassian.crowd.exception;

/** Stand-in for the host's directory error API: ApplicationAccessDeniedException. */
public class ApplicationAccessDeniedException extends CrowdException {
    public ApplicationAccessDeniedException() {
    }

    public ApplicationAccessDeniedException(String message) {
        super(message);
    }
}
