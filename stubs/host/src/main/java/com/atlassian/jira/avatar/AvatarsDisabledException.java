package com.atlassian.jira.avatar;

/** Stand-in for the issue tracker's exception: avatars are turned off. */
public class AvatarsDisabledException extends RuntimeException {
    public AvatarsDisabledException(String message) {
        super(message);
    }
}
