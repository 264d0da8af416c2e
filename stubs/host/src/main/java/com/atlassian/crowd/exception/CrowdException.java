package com.atlassian.crowd.exception;

/** Stand-in for the host's directory error API: CrowdException. */
public class CrowdException extends Exception {
    public CrowdException() {
    }

    public CrowdException(String message) {
        super(message);
    }
}
