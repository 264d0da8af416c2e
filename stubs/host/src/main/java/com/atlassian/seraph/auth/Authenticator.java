package com.atlassian.seraph.auth;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import java.security.Principal;

/** Stand-in for the host's security API: Authenticator. */
public interface Authenticator {
    /**
     * Seraph's interface also declares login.
     */
    Principal getUser(HttpServletRequest request);

    boolean logout(HttpServletRequest request, HttpServletResponse response);
}
