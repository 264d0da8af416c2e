package com.atlassian.crowd.integration.rest.entity;

/** Stand-in for the host's directory API: ErrorEntity. */
public final class ErrorEntity {
    private ErrorEntity() {
    }

    /** Why a directory REST call failed. */
    public enum ErrorReason {
        GROUP_NOT_FOUND, USER_NOT_FOUND
    }
}
