/*
 * Single-method callback taking a directory id, username and group name and returning a boolean.
 */
package org.obredor.atlaskerb.cleanup;

@FunctionalInterface
public interface MembershipSoftCleaner {
    boolean softClean(long directoryId, String username, String groupName);
}
