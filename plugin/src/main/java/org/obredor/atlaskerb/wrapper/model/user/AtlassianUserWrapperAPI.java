package org.obredor.atlaskerb.wrapper.model.user;

import com.atlassian.user.User;

/**
 * User abstraction layer that is supposed to hide certain user details that can change between versions.
 */
public interface AtlassianUserWrapperAPI {
    /**
     * Returns the com.atlassian.user User, not the Crowd embedded User.
     */
    User getUser();
}
