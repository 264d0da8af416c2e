package org.obredor.atlaskerb.wrapper.model.crowd;

import com.atlassian.crowd.embedded.api.User;

/**
 * Abstraction layer that is supposed to hide certain Crowd user details that can change between versions.
 */
public interface CrowdUserWrapperAPI {
    long getDirectoryId();

    boolean isActive();

    String getEmailAddress();

    String getName();

    String getDisplayName();

    String getValue(String name);

    /**
     * Compares against the Crowd embedded User type, not another wrapper, so callers pass the raw
     * user.
     */
    int compareTo(User other);

    boolean isMarkedAsDeleted();

    CrowdUserWrapperAPI newWrapper(User user);
}
