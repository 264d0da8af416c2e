/*
 * Request body with a single flag, isJsmCleanup, read and written under that exact property name;
 * the no-argument constructor leaves it false.
 */
package org.obredor.atlaskerb.rest.resource.api.usercleanup.jsoncreatorclasses;

import obredor.shaded.com.fasterxml.jackson.annotation.JsonCreator;
import obredor.shaded.com.fasterxml.jackson.annotation.JsonProperty;

public class CleanupExecuteStatusAttributes {
    private boolean isJsmCleanup;

    public CleanupExecuteStatusAttributes() {

    }

    @JsonCreator
    public CleanupExecuteStatusAttributes(
            @JsonProperty("isJsmCleanup") boolean isJsmCleanup
    ) {
        this.isJsmCleanup = isJsmCleanup;
    }

    @JsonProperty("isJsmCleanup")
    public boolean getIsJsmCleanup() {
        return isJsmCleanup;
    }

}
