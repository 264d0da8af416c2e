package com.atlassian.jira.project;

import com.atlassian.jira.project.type.ProjectTypeKey;

/** Stand-in for the issue tracker's project. */
public interface Project {
    String getKey();

    ProjectTypeKey getProjectTypeKey();
}
