package com.atlassian.crowd.exception;

/** Stand-in for the host's directory error API: MembershipNotFoundException. */
public class MembershipNotFoundException extends CrowdException {
    public MembershipNotFoundException() {
    }

    public MembershipNotFoundException(String message) {
        super(message);
    }
}
