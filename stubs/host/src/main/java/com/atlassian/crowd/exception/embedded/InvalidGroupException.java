package com.atlassian.crowd.exception.embedded;

/** Stand-in for the host's directory error API: InvalidGroupException. */
public class InvalidGroupException extends Exception {
    public InvalidGroupException(String message) {
        super(message);
    }
}
