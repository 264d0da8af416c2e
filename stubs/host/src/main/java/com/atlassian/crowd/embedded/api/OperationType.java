package com.atlassian.crowd.embedded.api;

/** Stand-in for the host's embedded directory API: OperationType. */
public enum OperationType {
    CREATE_USER, CREATE_GROUP, CREATE_ROLE, UPDATE_USER, UPDATE_GROUP, UPDATE_ROLE, UPDATE_USER_ATTRIBUTE,
    UPDATE_GROUP_ATTRIBUTE, UPDATE_ROLE_ATTRIBUTE, DELETE_USER, DELETE_GROUP, DELETE_ROLE
}
