package com.atlassian.jira.application;

import com.atlassian.application.api.ApplicationKey;
import com.atlassian.crowd.embedded.api.Group;

import java.util.Set;

/** Stand-in for the issue tracker's application role: an application and the groups that grant it. */
public interface ApplicationRole {
    ApplicationKey getKey();

    Set<Group> getGroups();
}
