/*
 * Pairs a Crowd directory's name with its attribute map for JSON mapping; one constructor reads
 * both from a Directory, and the other is the Jackson creator taking the name and attrs
 * properties.
 */
package org.obredor.atlaskerb.backup;

import com.atlassian.crowd.embedded.api.Directory;

import java.util.Map;

import obredor.shaded.com.fasterxml.jackson.annotation.JsonCreator;
import obredor.shaded.com.fasterxml.jackson.annotation.JsonProperty;

public final class ScimUserDirectoryTransform {
    public String name;
    public Map<String, String> attrs;

    public ScimUserDirectoryTransform(Directory dir) {
        this.name = dir.getName();
        this.attrs = dir.getAttributes();
    }

    @JsonCreator
    public ScimUserDirectoryTransform(@JsonProperty("name") String name, @JsonProperty("attrs") Map<String, String> attrs) {
        this.name = name;
        this.attrs = attrs;
    }
}
