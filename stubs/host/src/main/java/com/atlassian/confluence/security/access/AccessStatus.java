package com.atlassian.confluence.security.access;

/** Stand-in for the wiki's access status of a user (or of anonymous users). */
public enum AccessStatus {
    LICENSED_ACCESS, UNLICENSED_AUTHENTICATED_ACCESS, ANONYMOUS_ACCESS, NO_ACCESS;

    public boolean canUseConfluence() {
        return this != NO_ACCESS;
    }

    public boolean hasAnonymousAccess() {
        return this == ANONYMOUS_ACCESS;
    }

    public boolean hasUnlicensedAuthenticatedAccess() {
        return this == UNLICENSED_AUTHENTICATED_ACCESS;
    }
}
