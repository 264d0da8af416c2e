package com.atlassian.sal.api.auth;

import jakarta.servlet.http.HttpServletRequest;
import java.security.Principal;

/** Stand-in for the host's SAL authentication API: AuthenticationController. */
public interface AuthenticationController {
    boolean canLogin(Principal principal, HttpServletRequest request);
}
