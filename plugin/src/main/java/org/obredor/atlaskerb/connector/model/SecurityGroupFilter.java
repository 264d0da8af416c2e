/*
 * Group scope for a directory, left null on Directory until explicitly set.
 */
package org.obredor.atlaskerb.connector.model;

public enum SecurityGroupFilter {
    SECURITY_GROUPS_ONLY,
    ALL_GROUPS
}
