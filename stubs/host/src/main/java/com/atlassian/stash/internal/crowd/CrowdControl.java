package com.atlassian.stash.internal.crowd;

import com.atlassian.crowd.embedded.api.User;

/** Stand-in for the git server's internal directory access (called by reflection). */
public interface CrowdControl {
    /** Stores one attribute of the user (the value is stored as text). */
    void setUserAttribute(User user, String name, Object value);
}
