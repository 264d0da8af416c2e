package com.atlassian.jira.issue.comments;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Date;
import java.util.List;

/** Stand-in for the issue tracker's comment store. */
public interface CommentManager {
    /** The comments on the issue made at or after the date that the user may see. */
    List<Comment> getCommentsForUserSince(Issue issue, ApplicationUser user, Date since);
}
