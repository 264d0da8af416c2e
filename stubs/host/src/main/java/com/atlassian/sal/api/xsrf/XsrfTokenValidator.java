package com.atlassian.sal.api.xsrf;

import jakarta.servlet.http.HttpServletRequest;

/** Stand-in for the host's XSRF token check on form posts. */
public interface XsrfTokenValidator {
    /** True when the request's token parameter equals the token stored for its session. */
    boolean validateFormEncodedToken(HttpServletRequest request);

    String getXsrfParameterName();
}
