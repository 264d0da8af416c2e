package com.atlassian.confluence.user;

import com.atlassian.seraph.auth.DefaultAuthenticator;
import com.atlassian.seraph.service.rememberme.RememberMeService;

import standin.host.seraph.HostRememberMeService;

/** Stand-in for the wiki's session authenticator: the host's, under the wiki's name, with its remember-me tokens. */
public class ConfluenceAuthenticator extends DefaultAuthenticator {
    public ConfluenceAuthenticator(RememberMeService rememberMeService) {
        super(rememberMeService);
    }

    /** Forgets every user's remember-me tokens. */
    public void removeAllRememberMeTokens() {
        if (getRememberMeService() instanceof HostRememberMeService tokens) {
            tokens.removeAll();
        }
    }
}
