package com.atlassian.bamboo.user;

/** Stand-in for the build server's user manager. */
public interface BambooUserManager {
    /** The user with the name, or null. */
    BambooUser getBambooUser(String username);
}
