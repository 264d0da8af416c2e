package com.atlassian.confluence.user;

import jakarta.servlet.http.HttpServletRequest;

/** Stand-in for the wiki's login helper. */
public final class LoginDetailsHelper {
    /** A login typed into the wiki's own login form (a POST of os_username). */
    public static boolean isDirectLogin(HttpServletRequest request) {
        return request != null && "POST".equalsIgnoreCase(request.getMethod()) && request.getParameter("os_username") != null;
    }

    private LoginDetailsHelper() {
    }
}
