package com.atlassian.jira.application;

import com.atlassian.application.api.ApplicationKey;
import com.atlassian.jira.user.ApplicationUser;

/** Stand-in for the issue tracker's application access check. */
public interface ApplicationAuthorizationService {
    boolean canUseApplication(ApplicationUser user, ApplicationKey key);
}
