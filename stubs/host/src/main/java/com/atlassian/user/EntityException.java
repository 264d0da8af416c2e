package com.atlassian.user;

/** Stand-in for the host's user API: EntityException. */
public class EntityException extends Exception {
    public EntityException(String message) {
        super(message);
    }
}
