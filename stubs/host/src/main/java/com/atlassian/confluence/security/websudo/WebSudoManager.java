package com.atlassian.confluence.security.websudo;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/** Stand-in for the wiki's web sudo manager. */
public interface WebSudoManager {
    void startSession(HttpServletRequest request, HttpServletResponse response);
}
