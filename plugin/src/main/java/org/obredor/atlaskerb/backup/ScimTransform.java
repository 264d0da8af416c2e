/*
 * Holds the SCIM user directory transforms that go into a backup, one for each SCIM directory. The
 * object can be built from a map of live directories, keeping only the values, or filled by
 * Jackson from the "scimDirectoryTransforms" property.
 */
package org.obredor.atlaskerb.backup;

import com.atlassian.crowd.embedded.api.Directory;

import io.vavr.collection.Map;

import java.util.ArrayList;
import java.util.List;

import obredor.shaded.com.fasterxml.jackson.annotation.JsonCreator;
import obredor.shaded.com.fasterxml.jackson.annotation.JsonProperty;

public final class ScimTransform {
    private List<ScimUserDirectoryTransform> scimDirectoryTransforms;

    /**
     * Leaves the list null until the setter runs.
     */
    public ScimTransform() {
    }

    @JsonCreator
    public ScimTransform(
            @JsonProperty("scimDirectoryTransforms") List<ScimUserDirectoryTransform> scimDirectoryTransforms) {
        this.scimDirectoryTransforms = scimDirectoryTransforms;
    }

    /**
     * Keys of the map are dropped; each directory value becomes one transform, in the map's
     * iteration order.
     */
    public ScimTransform(Map<String, Directory> scimDirectories) {
        this.scimDirectoryTransforms = scimDirectories.values().map(ScimUserDirectoryTransform::new)
                .toJavaList();
    }

    /**
     * Returns a new list, so callers can change it without touching this object; the list must
     * already have been set.
     */
    public List<ScimUserDirectoryTransform> getScimUserDirectoryTransforms() {
        return new ArrayList<>(scimDirectoryTransforms);
    }

    @JsonProperty("scimDirectoryTransforms")
    public List<ScimUserDirectoryTransform> getScimDirectoryTransforms() {
        return scimDirectoryTransforms;
    }

    @JsonProperty("scimDirectoryTransforms")
    public void setScimDirectoryTransforms(List<ScimUserDirectoryTransform> scimDirectoryTransforms) {
        this.scimDirectoryTransforms = scimDirectoryTransforms;
    }
}
