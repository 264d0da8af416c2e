package com.atlassian.seraph.auth;

import com.atlassian.seraph.service.rememberme.RememberMeService;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;
import java.security.Principal;
import standin.host.web.HostRequestContext;

/** Stand-in for the host's security API: DefaultAuthenticator. */
public class DefaultAuthenticator implements Authenticator {
    /** Session attribute holding the logged-in Principal. */
    public static final String LOGGED_IN_KEY = "seraph_defaultauthenticator_user";
    /** Session attribute holding the Principal that logged out. */
    public static final String LOGGED_OUT_KEY = "seraph_defaultauthenticator_logged_out_user";

    private final RememberMeService rememberMeService;

    public DefaultAuthenticator(RememberMeService rememberMeService) {
        this.rememberMeService = rememberMeService;
    }

    /**
     * The user of the request: the Principal in the session, else the host session user, else the user
     * of a valid remember-me cookie (who is then logged into the session).
     */
    @Override
    public Principal getUser(HttpServletRequest request) {
        HttpSession session = request.getSession(false);
        Object principal = session == null ? null : session.getAttribute(LOGGED_IN_KEY);
        if (principal instanceof Principal) {
            return (Principal) principal;
        }
        String name = HostRequestContext.userOf(request);
        if (name == null) {
            name = rememberMeService.getRememberMeCookieAuthenticatedUsername(request, HostRequestContext.response());
            if (name != null) {
                HostRequestContext.login(request, name);
            }
        }
        String userName = name;
        return userName == null ? null : () -> userName;
    }

    @Override
    public boolean logout(HttpServletRequest request, HttpServletResponse response) {
        HttpSession session = request.getSession(false);
        if (session != null) {
            session.setAttribute(LOGGED_OUT_KEY, session.getAttribute(LOGGED_IN_KEY));
            session.removeAttribute(LOGGED_IN_KEY);
        }
        HostRequestContext.login(request, null);
        rememberMeService.removeRememberMeCookie(request, response);
        return true;
    }

    protected RememberMeService getRememberMeService() {
        return rememberMeService;
    }
}
