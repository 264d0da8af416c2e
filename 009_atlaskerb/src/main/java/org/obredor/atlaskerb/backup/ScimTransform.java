/*
 * Holds a list of SCIM directory entries for JSON mapping through the shaded Jackson annotations.
 * One constructor converts the values of a vavr map of Crowd directories, dropping the keys. The
 * @JsonCreator constructor takes the list directly, and the getter and setter use the same
 * scimDirectoryTransforms property name.
 */
package org.obredor.atlaskerb.backup;

import com.atlassian.crowd.embedded.api.Directory;

import io.vavr.collection.Map;

import java.util.List;

import obredor.shaded.com.fasterxml.jackson.annotation.JsonCreator;
import obredor.shaded.com.fasterxml.jackson.annotation.JsonProperty;

public final class ScimTransform {
    public List<ScimUserDirectoryTransform> scimDirectoryTransforms;

    /**
     * Leaves the list null until the setter or a field assignment fills it.
     */
    public ScimTransform() {
    }

    public ScimTransform(io.vavr.collection.Map<String, Directory> scimDirectoryTransforms) {
        this.scimDirectoryTransforms = scimDirectoryTransforms.values()
                .map(ScimUserDirectoryTransform::new)
                .toJavaList();
    }

    @JsonCreator
    public ScimTransform(@JsonProperty("scimDirectoryTransforms") List<ScimUserDirectoryTransform> scimDirectoryTransforms) {
        this.scimDirectoryTransforms = scimDirectoryTransforms;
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
