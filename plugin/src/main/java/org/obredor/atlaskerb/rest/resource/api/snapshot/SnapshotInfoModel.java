package org.obredor.atlaskerb.rest.resource.api.snapshot;

import obredor.shaded.com.fasterxml.jackson.annotation.JsonProperty;

import org.obredor.atlaskerb.backup.BackupInfo;
import org.obredor.atlaskerb.rest.util.SnapshotRestUtils;

/**
 * Read-only JSON view of a BackupInfo. All values are copied once at construction.
 */
public class SnapshotInfoModel {
    private final String applicationName;
    private final String applicationVersion;
    private final String pluginVersion;
    private final String baseUrl;
    private final long timeMillis;
    private final String description;
    private final String filename;
    private final String id;
    private final boolean readable;

    public SnapshotInfoModel(BackupInfo snapshotInfoCreator) {
        this.applicationName = snapshotInfoCreator.getApplicationName();
        this.applicationVersion = snapshotInfoCreator.getApplicationVersion();
        this.pluginVersion = snapshotInfoCreator.getPluginVersion();
        this.baseUrl = snapshotInfoCreator.getBaseUrl();
        this.timeMillis = snapshotInfoCreator.getTimeMillis();
        this.description = snapshotInfoCreator.getDescription();
        this.filename = snapshotInfoCreator.getFilename();
        this.readable = snapshotInfoCreator.isReadable();
        // The id comes from the same SnapshotRestUtils call used by the created and restored
        // responses, so all three report the file name in the same form.
        this.id = SnapshotRestUtils.getIdFromZipFilename(snapshotInfoCreator.getFilename());
    }

    @JsonProperty
    public String getApplicationName() {
        return applicationName;
    }

    @JsonProperty
    public String getApplicationVersion() {
        return applicationVersion;
    }

    @JsonProperty
    public String getPluginVersion() {
        return pluginVersion;
    }

    @JsonProperty
    public String getBaseUrl() {
        return baseUrl;
    }

    @JsonProperty
    public long getTimeMillis() {
        return timeMillis;
    }

    @JsonProperty
    public String getDescription() {
        return description;
    }

    @JsonProperty
    public String getFilename() {
        return filename;
    }

    @JsonProperty
    public String getId() {
        return id;
    }

    @JsonProperty
    public boolean isReadable() {
        return readable;
    }
}
