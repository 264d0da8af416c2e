package com.atlassian.jira.issue;

import com.atlassian.jira.project.Project;

import java.util.Date;

/** Stand-in for the issue tracker's issue. */
public interface Issue {
    String getKey();

    Project getProjectObject();

    Date getUpdated();
}
