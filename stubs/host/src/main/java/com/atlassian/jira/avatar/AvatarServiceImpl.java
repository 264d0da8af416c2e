package com.atlassian.jira.avatar;

import com.atlassian.jira.user.ApplicationUser;

import java.net.URI;

/** Stand-in for the issue tracker's avatar service implementation: avatar URLs without permission checks. */
public abstract class AvatarServiceImpl implements AvatarService {
    /** The URL of the user's avatar (the default one when none is set); size may be null. */
    public abstract URI getAvatarUrlNoPermCheck(ApplicationUser user, Object size) throws AvatarsDisabledException;
}
