package com.atlassian.jira.security.websudo;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/** Stand-in for the issue tracker's web sudo manager. */
public interface InternalWebSudoManager {
    /** Starts a web sudo session for the request's session. */
    void startSession(HttpServletRequest request, HttpServletResponse response);
}
