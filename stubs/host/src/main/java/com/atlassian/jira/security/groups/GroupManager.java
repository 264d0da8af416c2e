package com.atlassian.jira.security.groups;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;

/** Stand-in for the issue tracker's group manager. */
public interface GroupManager {
    Collection<ApplicationUser> getUsersInGroup(Group group);
}
