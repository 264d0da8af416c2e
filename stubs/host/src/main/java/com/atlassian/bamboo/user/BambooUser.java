package com.atlassian.bamboo.user;

import com.atlassian.crowd.embedded.api.User;

/** Stand-in for the build server's user. */
public interface BambooUser extends User {
}
