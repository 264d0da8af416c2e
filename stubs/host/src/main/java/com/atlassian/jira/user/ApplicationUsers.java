package com.atlassian.jira.user;

import com.atlassian.crowd.embedded.api.User;

import standin.host.jira.JiraUsers;

/** Stand-in for the issue tracker's user conversions (called by reflection). */
public final class ApplicationUsers {
    public static ApplicationUser from(User user) {
        return user == null ? null : JiraUsers.of(user);
    }

    private ApplicationUsers() {
    }
}
