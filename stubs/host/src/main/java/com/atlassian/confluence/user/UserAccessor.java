package com.atlassian.confluence.user;

import com.atlassian.confluence.user.actions.ProfilePictureInfo;
import com.atlassian.user.User;

/** Stand-in for the wiki's user accessor. */
public interface UserAccessor {
    ConfluenceUser getUserByName(String name);

    ProfilePictureInfo getUserProfilePicture(User user);
}
