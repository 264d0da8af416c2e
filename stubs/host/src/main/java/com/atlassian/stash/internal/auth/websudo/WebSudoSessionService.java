package com.atlassian.stash.internal.auth.websudo;

import jakarta.servlet.http.HttpSession;

/** Stand-in for the git server's web sudo sessions (called by reflection). */
public interface WebSudoSessionService {
    void setWebSudoSession(HttpSession session);
}
