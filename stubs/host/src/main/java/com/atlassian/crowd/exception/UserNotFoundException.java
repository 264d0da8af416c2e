package com.atlassian.crowd.exception;

/** Stand-in for the host's directory error API: UserNotFoundException. */
public class UserNotFoundException extends CrowdException {
    public UserNotFoundException() {
    }

    public UserNotFoundException(String message) {
        super(message);
    }
}
