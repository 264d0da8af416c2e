package com.atlassian.crowd.exception;

/** Stand-in for the host's directory error API: OperationNotPermittedException. */
public class OperationNotPermittedException extends CrowdException {
    public OperationNotPermittedException() {
    }

    public OperationNotPermittedException(String message) {
        super(message);
    }
}
