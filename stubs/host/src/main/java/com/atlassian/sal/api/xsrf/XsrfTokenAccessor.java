package com.atlassian.sal.api.xsrf;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/** Stand-in for the host's XSRF token store: the token kept with the user's session. */
public interface XsrfTokenAccessor {
    /** The stored token, created and stored first when create is true; else null when none is stored. */
    String getXsrfToken(HttpServletRequest request, HttpServletResponse response, boolean create);
}
