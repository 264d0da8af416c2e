package com.atlassian.jira.application;

import com.atlassian.jira.user.ApplicationUser;

import java.util.Set;

/** Stand-in for the issue tracker's application role manager. */
public interface ApplicationRoleManager {
    Set<ApplicationRole> getRoles();

    boolean hasAnyRole(ApplicationUser user);
}
