package com.atlassian.crowd.exception;

/** Stand-in for the host's directory error API: MembershipAlreadyExistsException. */
public class MembershipAlreadyExistsException extends CrowdException {
    public MembershipAlreadyExistsException() {
    }

    public MembershipAlreadyExistsException(String message) {
        super(message);
    }
}
