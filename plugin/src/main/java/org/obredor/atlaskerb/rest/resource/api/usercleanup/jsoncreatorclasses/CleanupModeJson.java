/*
 * Wraps a cleanup mode that arrives in JSON as a plain string.
 */
package org.obredor.atlaskerb.rest.resource.api.usercleanup.jsoncreatorclasses;

import obredor.shaded.com.fasterxml.jackson.annotation.JsonCreator;
import obredor.shaded.com.fasterxml.jackson.annotation.JsonProperty;

import org.obredor.atlaskerb.rest.resource.api.usercleanup.utils.CleanupMode;

public class CleanupModeJson {
    private CleanupMode cleanupMode;

    public CleanupModeJson() {

    }

    /**
     * Only text exactly equal to CleanupMode.JSM.toString() selects JSM; null, other casing or any
     * other value becomes USERS.
     */
    @JsonCreator
    public CleanupModeJson(@JsonProperty("cleanupMode") String cleanupMode) {
        if (CleanupMode.JSM.toString().equals(cleanupMode))
            this.cleanupMode = CleanupMode.JSM;
        else
            this.cleanupMode = CleanupMode.USERS;
    }

    @JsonProperty
    public CleanupMode getCleanupMode() {
        return this.cleanupMode;
    }

}
