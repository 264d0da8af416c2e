package com.atlassian.crowd.exception;

/** Stand-in for the host's directory error API: InvalidAuthenticationException. */
public class InvalidAuthenticationException extends CrowdException {
    public InvalidAuthenticationException() {
    }

    public InvalidAuthenticationException(String message) {
        super(message);
    }
}
