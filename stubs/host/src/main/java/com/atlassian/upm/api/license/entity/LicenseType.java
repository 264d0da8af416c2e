package com.atlassian.upm.api.license.entity;

/** Stand-in for the host's licence entity: the kind of licence. */
public enum LicenseType {
    ACADEMIC, COMMERCIAL, COMMUNITY, DEMONSTRATION, DEVELOPER, NON_PROFIT, OPEN_SOURCE, PERSONAL, STARTER, TESTING
}
