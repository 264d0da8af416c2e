/*
 * This stub keeps only the current failed-login count and last successful login date; the wiki's
 * record tracks more login history.
 */
package com.atlassian.confluence.security.login;

import java.util.Date;

/** Stand-in for the wiki's stored login info of one user. */
public class UserLoginInfo implements HistoricalLoginInfo {
    private final String username;
    private int currentFailedLoginCount;
    private Date lastSuccessfulLoginDate;

    public UserLoginInfo(String username, int currentFailedLoginCount, Date lastSuccessfulLoginDate) {
        this.username = username;
        this.currentFailedLoginCount = currentFailedLoginCount;
        this.lastSuccessfulLoginDate = lastSuccessfulLoginDate;
    }

    public String getUsername() {
        return username;
    }

    @Override
    public int getCurrentFailedLoginCount() {
        return currentFailedLoginCount;
    }

    public void setCurrentFailedLoginCount(int count) {
        this.currentFailedLoginCount = count;
    }

    @Override
    public Date getLastSuccessfulLoginDate() {
        return lastSuccessfulLoginDate;
    }

    public void setLastSuccessfulLoginDate(Date date) {
        this.lastSuccessfulLoginDate = date;
    }
}
