package com.atlassian.crowd.embedded.api;

/** Stand-in for the host's embedded directory API: UserWithAttributes. */
public interface UserWithAttributes extends User, Attributes {
}
