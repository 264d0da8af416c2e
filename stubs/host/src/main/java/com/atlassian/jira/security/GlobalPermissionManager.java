package com.atlassian.jira.security;

import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;

/** Stand-in for the issue tracker's global permissions. */
public interface GlobalPermissionManager {
    Collection<String> getGroupNamesWithPermission(GlobalPermissionKey permission);

    boolean hasPermission(GlobalPermissionKey permission, ApplicationUser user);
}
