package com.atlassian.bitbucket.user;

/** Stand-in for the git server's user. */
public interface ApplicationUser extends java.security.Principal {
    int getId();

    boolean isActive();
}
