package com.atlassian.user;

/** Stand-in for the host's user API: UserManager. */
public interface UserManager {
    User getUser(String username) throws EntityException;

    void saveUser(User user) throws EntityException;
}
