package com.atlassian.crowd.exception;

/** Stand-in for the host's directory error API: UserAlreadyExistsException. */
public class UserAlreadyExistsException extends CrowdException {
    public UserAlreadyExistsException() {
    }

    public UserAlreadyExistsException(String message) {
        super(message);
    }

    public UserAlreadyExistsException(long directoryId, String name) {
        super("User <" + name + "> already exists in directory [" + directoryId + "]");
    }
}
