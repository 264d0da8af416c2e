package com.atlassian.jira.security.login;

import com.atlassian.jira.user.ApplicationUser;

/** Stand-in for the issue tracker's login store (called by reflection). */
public interface LoginStore {
    /** Records a login attempt: counts, last login time, failed-login counter. */
    void recordLoginAttempt(ApplicationUser user, boolean authenticated);
}
