package com.atlassian.crowd.exception;

/** Stand-in for the host's directory error API: FailedAuthenticationException. */
public class FailedAuthenticationException extends CrowdException {
    public FailedAuthenticationException() {
    }

    public FailedAuthenticationException(String message) {
        super(message);
    }
}
