package org.obredor.atlaskerb.scim;

import com.atlassian.crowd.embedded.api.Directory;

/**
 * A SCIM tenant together with the host directory that holds its users and groups.
 */
public class ScimDirectory {
    private final Directory directory;
    private final ScimTenantConfig config;

    public ScimDirectory(Directory directory, ScimTenantConfig config) {
        this.directory = directory;
        this.config = config;
    }

    public long getDirectoryId() { return directory.getId(); }
    public String getTenantId() { return config.getTenantId(); }
    public String getTenantName() { return config.getTenantName(); }
    public ScimTenantConfig getConfig() { return config; }
    public Directory getDirectory() { return directory; }
}
