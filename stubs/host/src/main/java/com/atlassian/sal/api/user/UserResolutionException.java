package com.atlassian.sal.api.user;

/** Stand-in for the host's user API: UserResolutionException. */
public class UserResolutionException extends RuntimeException {
    public UserResolutionException(String message) {
        super(message);
    }
}
