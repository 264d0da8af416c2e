package com.atlassian.sal.api.web.context;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/** Stand-in for the host's HTTP context: the request and response being served on this thread, or null. */
public interface HttpContext {
    HttpServletRequest getRequest();

    HttpServletResponse getResponse();
}
