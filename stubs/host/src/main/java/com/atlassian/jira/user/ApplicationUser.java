package com.atlassian.jira.user;

/** Stand-in for the issue tracker's user. */
public interface ApplicationUser {
    String getKey();

    String getName();

    long getDirectoryId();
}
