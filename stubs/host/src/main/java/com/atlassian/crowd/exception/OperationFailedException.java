package com.atlassian.crowd.exception;

/** Stand-in for the host's directory error API: OperationFailedException. */
public class OperationFailedException extends CrowdException {
    public OperationFailedException() {
    }

    public OperationFailedException(String message) {
        super(message);
    }
}
