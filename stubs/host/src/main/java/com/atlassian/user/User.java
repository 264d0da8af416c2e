package com.atlassian.user;

/** Stand-in for the host's user API: User. */
public interface User extends java.security.Principal {
    String getFullName();

    String getEmail();

    boolean isEnabled();
}
