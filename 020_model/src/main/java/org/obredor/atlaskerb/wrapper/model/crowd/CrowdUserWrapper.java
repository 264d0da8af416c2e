/*
 * Exposes a directory user's names, email address, directory ID, status flags and keyed values.
 */
package org.obredor.atlaskerb.wrapper.model.crowd;

import com.atlassian.crowd.embedded.api.User;

public interface CrowdUserWrapper {

    long getDirectoryId();

    boolean isActive();

    String getEmailAddress();

    String getName();

    String getDisplayName();

    String getValue(String key);

    /**
     * Takes the platform's embedded User type, not another wrapper.
     */
    int compareTo(User otherUser);

    boolean isMarkedAsDeleted();
}
