package com.atlassian.jira.event.user;

/** Stand-in for the issue tracker's event published before a user is authenticated (built by reflection). */
public class BeforeUserAuthenticate {
    private final String username;

    public BeforeUserAuthenticate(String username) {
        this.username = username;
    }
}
