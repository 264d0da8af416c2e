/*
 * Reply sent after a restore. The constructor turns the restored zip's file name into an id with
 * SnapshotRestUtils.getIdFromZipFilename, and Jackson exposes it as the single "id" property.
 */
package org.obredor.atlaskerb.rest.resource.api.snapshot;

import obredor.shaded.com.fasterxml.jackson.annotation.JsonProperty;

import org.obredor.atlaskerb.rest.util.SnapshotRestUtils;

public class SnapshotRestoredResponseModel {
    private final String id;

    public SnapshotRestoredResponseModel(String snapshotFilename) {
        this.id = SnapshotRestUtils.getIdFromZipFilename(snapshotFilename);
    }

    @JsonProperty
    public String getId() {
        return id;
    }
}
