package com.atlassian.crowd.exception;

/** Stand-in for the host's directory error API: InvalidGroupException. */
public class InvalidGroupException extends CrowdException {
    public InvalidGroupException() {
    }

    public InvalidGroupException(String message) {
        super(message);
    }
}
