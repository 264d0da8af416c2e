package com.atlassian.upm.api.license.entity;

/** Stand-in for the host's licence entity: what the licence edition counts. */
public enum LicenseEditionType {
    USER_COUNT, ROLE_COUNT, REMOTE_AGENT_COUNT
}
