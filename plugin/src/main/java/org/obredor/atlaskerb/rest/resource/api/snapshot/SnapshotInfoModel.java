/*
 * Carries the fields that the snapshot list endpoint returns, one instance per BackupInfo. Jackson
 * writes each value through the @JsonProperty getters and names each JSON key after its getter.
 */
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
    /**
     * A primitive long, so it is always written as a JSON number and can never be null, unlike the
     * String fields.
     */
    private final long timeMillis;
    private final String description;
    private final String filename;
    private final String id;
    private final boolean readable;

    public SnapshotInfoModel(BackupInfo backupInfo) {
        this.applicationName = backupInfo.getApplicationName();
        this.applicationVersion = backupInfo.getApplicationVersion();
        this.pluginVersion = backupInfo.getPluginVersion();
        this.baseUrl = backupInfo.getBaseUrl();
        this.timeMillis = backupInfo.getTimeMillis();
        this.description = backupInfo.getDescription();
        this.filename = backupInfo.getFilename();
        this.readable = backupInfo.isReadable();
        // The id comes from the same SnapshotRestUtils call used by the created and restored
        // responses, so all three report the file name in the same form.
        this.id = SnapshotRestUtils.getIdFromZipFilename(backupInfo.getFilename());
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
        // Both the full file name and its derived id are sent, but the restore endpoint takes the
        // id and appends ".zip" itself.
        return filename;
    }

    @JsonProperty
    public String getId() {
        return id;
    }

    /**
     * Jackson drops the "is" prefix of a boolean getter, so this value is sent as "readable".
     */
    @JsonProperty
    public boolean isReadable() {
        return readable;
    }
}
