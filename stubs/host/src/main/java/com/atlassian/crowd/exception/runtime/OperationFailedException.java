package com.atlassian.crowd.exception.runtime;

/** Stand-in for the host's directory error API: OperationFailedException. */
public class OperationFailedException extends RuntimeException {
    public OperationFailedException(String message) {
        super(message);
    }
}
