/*
 * Object scope for a directory; Directory falls back to USERS_GROUPS_MEMBERSHIPS when none is
 * given.
 */
package org.obredor.atlaskerb.connector.model;

public enum ObjectTypeFilter {
    USERS_GROUPS_MEMBERSHIPS,
    USERS
}
