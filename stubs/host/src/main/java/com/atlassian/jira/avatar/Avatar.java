package com.atlassian.jira.avatar;

/** Stand-in for the issue tracker's avatar. */
public interface Avatar {
    Long getId();
}
