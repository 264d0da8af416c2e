package com.atlassian.sal.api.user;

/** Stand-in for the host's SAL user API: UserProfile. */
public interface UserProfile {
    UserKey getUserKey();

    String getUsername();

    String getFullName();

    String getEmail();
}
