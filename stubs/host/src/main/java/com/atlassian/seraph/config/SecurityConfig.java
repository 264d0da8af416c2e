package com.atlassian.seraph.config;

import com.atlassian.seraph.auth.Authenticator;
import com.atlassian.seraph.auth.DefaultAuthenticator;
import java.util.List;
import standin.host.seraph.HostRememberMeService;
import standin.host.web.HostRequestContext;

/** Stand-in for the host's security API: SecurityConfig. */
public class SecurityConfig {
    private final Authenticator authenticator = standin.host.product.ProductAuthenticators.create(new HostRememberMeService());

    public Authenticator getAuthenticator() {
        return authenticator;
    }

    /** A login starts a new session, so a session id from before the login is not reused. */
    public boolean isInvalidateSessionOnLogin() {
        return true;
    }

    /** Session attributes left behind when the session is renewed at login: the previous login state. */
    public List<String> getInvalidateSessionExcludeList() {
        return List.of(DefaultAuthenticator.LOGGED_IN_KEY, DefaultAuthenticator.LOGGED_OUT_KEY, HostRequestContext.SESSION_USER);
    }
}
