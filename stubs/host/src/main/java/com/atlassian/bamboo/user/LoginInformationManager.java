package com.atlassian.bamboo.user;

/** Stand-in for the build server's login records. */
public interface LoginInformationManager {
    Integer getFailedLoginAttemptsCount(String username);

    void resetFailedLoginAttemptsCount(String username);
}
