package com.atlassian.jira.issue.comments;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Date;

/** Stand-in for the issue tracker's issue comment. */
public interface Comment {
    Issue getIssue();

    ApplicationUser getAuthorApplicationUser();

    Date getCreated();
}
