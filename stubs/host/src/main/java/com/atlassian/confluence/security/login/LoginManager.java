package com.atlassian.confluence.security.login;

import jakarta.servlet.http.HttpServletRequest;

/** Stand-in for the wiki's login manager. */
public interface LoginManager {
    /** The user's login info, or null for an unknown user. */
    UserLoginInfo getLoginInfo(String username);

    void onSuccessfulLoginAttempt(String username, HttpServletRequest request);
}
