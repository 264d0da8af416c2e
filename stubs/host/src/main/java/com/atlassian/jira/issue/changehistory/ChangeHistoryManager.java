package com.atlassian.jira.issue.changehistory;

import com.atlassian.jira.issue.Issue;

import java.util.Date;
import java.util.List;

/** Stand-in for the issue tracker's change history store. */
public interface ChangeHistoryManager {
    List<ChangeHistory> getChangeHistoriesSince(Issue issue, Date since);
}
