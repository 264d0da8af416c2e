/*
 * Reply sent after a snapshot is created. The constructor turns the created zip's file name into
 * an id with SnapshotRestUtils.getIdFromZipFilename, and Jackson writes it as the single "id"
 * property.
 */
package org.obredor.atlaskerb.rest.resource.api.snapshot;

import obredor.shaded.com.fasterxml.jackson.annotation.JsonProperty;

import org.obredor.atlaskerb.rest.util.SnapshotRestUtils;

public class SnapshotCreatedResponseModel {
    private final String id;

    public SnapshotCreatedResponseModel(String createdSnapshotFilename) {
        this.id = SnapshotRestUtils.getIdFromZipFilename(createdSnapshotFilename);
    }

    @JsonProperty
    public String getId() {
        return id;
    }
}
