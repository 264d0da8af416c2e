/*
 * Holds a directory's name and attribute map in a form Jackson can serialize. One constructor
 * copies both values from a live Directory when writing. The annotated constructor rebuilds the
 * object from the "name" and "attrs" JSON properties when reading.
 */
package org.obredor.atlaskerb.backup;

import com.atlassian.crowd.embedded.api.Directory;
import obredor.shaded.com.fasterxml.jackson.annotation.JsonCreator;
import obredor.shaded.com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * Represents an SCIM user directory, for serialization purposes
 */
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
