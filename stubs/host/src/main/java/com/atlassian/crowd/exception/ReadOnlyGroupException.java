package com.atlassian.crowd.exception;

/** Stand-in for the host's directory error API: ReadOnlyGroupException. */
public class ReadOnlyGroupException extends CrowdException {
    public ReadOnlyGroupException() {
    }

    public ReadOnlyGroupException(String message) {
        super(message);
    }
}
