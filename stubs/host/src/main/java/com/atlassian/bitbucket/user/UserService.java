package com.atlassian.bitbucket.user;

/** Stand-in for the git server's user service. */
public interface UserService {
    /** The user with the name, or null. */
    ApplicationUser getUserByName(String username);
}
