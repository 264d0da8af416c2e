package com.atlassian.jira.issue.changehistory;

import java.util.Date;

/** Stand-in for the issue tracker's change history entry. */
public interface ChangeHistory {
    String getAuthorKey();

    Date getTimePerformed();
}
