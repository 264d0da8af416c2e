/*
 * Request body naming one stored cleanup result to delete: its filename id, its result type and
 * whether it belongs to the JSM cleanup.
 */
package org.obredor.atlaskerb.rest.resource.api.usercleanup.jsoncreatorclasses;

import obredor.shaded.com.fasterxml.jackson.annotation.JsonCreator;
import obredor.shaded.com.fasterxml.jackson.annotation.JsonProperty;

import org.obredor.atlaskerb.rest.resource.api.usercleanup.utils.CleanupResultType;

public class DeleteResultAttributes {
    private String filenameId;
    private CleanupResultType cleanupResultType;
    private boolean jsmCleanup;

    public DeleteResultAttributes() {

    }

    /**
     * The parameter isJsmCleanup is bound to the JSON property jsmCleanup, the same name
     * isJsmCleanup() writes, so the flag round-trips under one name.
     */
    @JsonCreator
    public DeleteResultAttributes(@JsonProperty("filenameId") String filenameId, @JsonProperty("cleanupResultType") CleanupResultType cleanupResultType, @JsonProperty("jsmCleanup") boolean isJsmCleanup) {
        this.filenameId = filenameId;
        this.cleanupResultType = cleanupResultType;
        this.jsmCleanup = isJsmCleanup;
    }

    @JsonProperty("filenameId")
    public String getFilenameId() {
        return filenameId;
    }

    @JsonProperty("cleanupResultType")
    public CleanupResultType getCleanupResultType() {
        return cleanupResultType;
    }

    @JsonProperty("jsmCleanup")
    public boolean isJsmCleanup() {
        return jsmCleanup;
    }

}
