package com.atlassian.crowd.exception;

/** Stand-in for the host's directory error API: InactiveAccountException. */
public class InactiveAccountException extends FailedAuthenticationException {
    public InactiveAccountException() {
    }

    public InactiveAccountException(String message) {
        super(message);
    }
}
