package com.atlassian.confluence.user;

import com.atlassian.user.User;

/** Stand-in for the wiki's user. */
public interface ConfluenceUser extends User {
}
