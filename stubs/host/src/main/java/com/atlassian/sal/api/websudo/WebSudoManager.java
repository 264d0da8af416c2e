package com.atlassian.sal.api.websudo;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/** Stand-in for the host's web sudo API: a re-authenticated admin session of limited length. */
public interface WebSudoManager {
    /** True when the request's session holds a live web sudo session. */
    boolean canExecuteRequest(HttpServletRequest request);

    /** Sends the user to the host's re-authentication page, which returns to the current URL. */
    void enforceWebSudoProtection(HttpServletRequest request, HttpServletResponse response);

    /** Throws when the request has no live web sudo session. */
    void willExecuteWebSudoRequest(HttpServletRequest request) throws WebSudoSessionException;

    /** Starts (or renews) the web sudo session of the request's session. */
    void startSession(HttpServletRequest request, HttpServletResponse response);
}
