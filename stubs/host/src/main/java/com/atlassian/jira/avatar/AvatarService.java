package com.atlassian.jira.avatar;

/** Stand-in for the issue tracker's avatar service (its implementation also sets a user's avatar). */
public interface AvatarService {
}
