package com.atlassian.crowd.model.group;

/** Stand-in for the host's directory model API: GroupType. */
public enum GroupType {
    GROUP, LEGACY_ROLE
}
