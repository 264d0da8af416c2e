package com.atlassian.jira.security.login;

import com.atlassian.seraph.auth.DefaultAuthenticator;
import com.atlassian.seraph.service.rememberme.RememberMeService;

/** Stand-in for the issue tracker's session authenticator: the host's, under the issue tracker's name. */
public class JiraSeraphAuthenticator extends DefaultAuthenticator {
    public JiraSeraphAuthenticator(RememberMeService rememberMeService) {
        super(rememberMeService);
    }
}
