package com.atlassian.confluence.security.access;

import com.atlassian.confluence.user.ConfluenceUser;

/** Stand-in for the wiki's access manager; a null user asks about anonymous access. */
public interface ConfluenceAccessManager {
    AccessStatus getUserAccessStatus(ConfluenceUser user);
}
