package com.atlassian.confluence.user.rememberme;

/** Stand-in for the wiki's remember-me token store. */
public interface ConfluenceRememberMeTokenDao {
    /** Removes every user's remember-me tokens. */
    void removeAll();
}
