package com.atlassian.jira.issue.comments;

import com.atlassian.jira.user.ApplicationUser;

import java.util.Date;

/** Stand-in for the issue tracker's issue comment. */
public interface Comment {
    ApplicationUser getAuthorApplicationUser();

    Date getCreated();
}
