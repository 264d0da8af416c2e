package com.atlassian.bamboo.sal;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/** Stand-in for the build server's web sudo manager (called by reflection). */
public interface BambooWebSudoManager {
    void setWebSudoSession(HttpServletRequest request, HttpServletResponse response);
}
