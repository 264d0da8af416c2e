package com.atlassian.jira.security;

/** Stand-in for the issue tracker's authentication context. */
public interface JiraAuthenticationContext {
    /** Forgets the user logged in on this request. */
    void clearLoggedInUser();
}
