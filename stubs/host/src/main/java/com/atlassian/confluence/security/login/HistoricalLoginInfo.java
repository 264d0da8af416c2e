package com.atlassian.confluence.security.login;

import java.util.Date;

/** Stand-in for the wiki's recorded login facts of one user. */
public interface HistoricalLoginInfo {
    Date getLastSuccessfulLoginDate();

    int getCurrentFailedLoginCount();
}
