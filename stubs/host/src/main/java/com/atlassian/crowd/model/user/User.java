package com.atlassian.crowd.model.user;

/** Stand-in for the host's directory model API: User. */
public interface User extends com.atlassian.crowd.embedded.api.User {
    String getFirstName();

    String getLastName();

    String getExternalId();
}
