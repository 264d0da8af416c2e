package com.atlassian.crowd.embedded.api;

/** Stand-in for the host's embedded directory API: User. */
public interface User extends java.security.Principal, Comparable<User> {
    long getDirectoryId();

    boolean isActive();

    String getEmailAddress();

    String getDisplayName();

    /** True for a user the directory keeps only as a deleted record. */
    default boolean isMarkedAsDeleted() {
        return false;
    }
}
