package com.atlassian.bamboo.user.authentication;

import com.atlassian.seraph.auth.DefaultAuthenticator;
import com.atlassian.seraph.service.rememberme.RememberMeService;

/** Stand-in for the build server's session authenticator: the host's, under the build server's name. */
public class BambooAuthenticator extends DefaultAuthenticator {
    public BambooAuthenticator(RememberMeService rememberMeService) {
        super(rememberMeService);
    }
}
