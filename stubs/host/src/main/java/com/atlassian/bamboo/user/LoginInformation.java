package com.atlassian.bamboo.user;

import java.util.Date;

/** Stand-in for the build server's login record of one user. */
public interface LoginInformation {
    String getUsername();

    Integer getAuthCount();

    Integer getAuthFailedCount();

    Date getLastLoginTimestamp();

    /** Counts one more failed authentication attempt. */
    void incrementAuthAttemptCount();
}
