package com.atlassian.crowd.model.user;

/** Stand-in for the host's directory model API: UserWithAttributes. */
public interface UserWithAttributes extends User, com.atlassian.crowd.embedded.api.UserWithAttributes {
}
