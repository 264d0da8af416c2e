package com.atlassian.stash.internal.spring.security;

import java.io.Serializable;
import java.util.Map;

/** Stand-in for the git server's session security context (built by reflection): the logged-in user's id. */
public final class AuthenticatedUserState implements Serializable {
    private final int userId;
    private final Map<String, Object> attributes;

    public AuthenticatedUserState(int userId, Map<String, Object> attributes) {
        this.userId = userId;
        this.attributes = attributes;
    }

    public int getUserId() {
        return userId;
    }
}
