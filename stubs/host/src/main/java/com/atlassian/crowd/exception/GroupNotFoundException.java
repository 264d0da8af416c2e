package com.atlassian.crowd.exception;

/** Stand-in for the host's directory error API: GroupNotFoundException. */
public class GroupNotFoundException extends CrowdException {
    public GroupNotFoundException() {
    }

    public GroupNotFoundException(String message) {
        super(message);
    }
}
