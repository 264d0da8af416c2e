package com.atlassian.jira.avatar;

import com.atlassian.jira.icon.IconOwningObjectId;
import com.atlassian.jira.icon.IconType;

import java.io.IOException;
import java.io.InputStream;

/** Stand-in for the issue tracker's avatar store. */
public interface AvatarManager {
    /** Stores the image as a new avatar of the owner; selection (a crop) may be null. */
    Avatar create(String fileName, String contentType, IconType iconType, IconOwningObjectId owner, InputStream image, Object selection) throws IOException;
}
