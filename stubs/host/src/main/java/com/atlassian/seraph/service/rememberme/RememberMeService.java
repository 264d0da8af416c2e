package com.atlassian.seraph.service.rememberme;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/** Stand-in for the host's security API: RememberMeService. */
public interface RememberMeService {
    /** The user name the request's remember-me cookie stands for, or null. */
    String getRememberMeCookieAuthenticatedUsername(HttpServletRequest request, HttpServletResponse response);

    void addRememberMeCookie(HttpServletRequest request, HttpServletResponse response, String username);

    void removeRememberMeCookie(HttpServletRequest request, HttpServletResponse response);
}
