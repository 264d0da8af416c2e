/*
 * Immutable pair that links a remote username to an Atlassian username. Both file-backed lookup
 * caches build one for each parsed entry and store it as key and value.
 */
package org.obredor.atlaskerb.cache;

public class UsernameMapping {
    private final String remoteUsername; // kerberos or idp
    private final String atlassianUsername;

    public UsernameMapping(String remoteUsername, String atlassianUsername) {
        this.remoteUsername = remoteUsername;
        this.atlassianUsername = atlassianUsername;
    }

    public String getRemoteUsername() {
        return remoteUsername;
    }

    public String getAtlassianUsername() {
        return atlassianUsername;
    }
}
