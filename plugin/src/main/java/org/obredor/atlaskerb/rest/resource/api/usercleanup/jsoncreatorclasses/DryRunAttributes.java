/*
 * Flags for a cleanup run: whether it is a dry run, whether to simulate the cron date and whether
 * it targets the JSM cleanup. CleanupLogAttributes extends it and always passes jsmCleanup as
 * false.
 */
package org.obredor.atlaskerb.rest.resource.api.usercleanup.jsoncreatorclasses;

import obredor.shaded.com.fasterxml.jackson.annotation.JsonCreator;
import obredor.shaded.com.fasterxml.jackson.annotation.JsonProperty;

public class DryRunAttributes {
    private boolean dryRun;
    private boolean simulateCronDate;
    private boolean jsmCleanup;

    public DryRunAttributes() {

    }

    /**
     * All three are primitives, so any flag absent from the JSON reads as false.
     */
    @JsonCreator
    public DryRunAttributes(@JsonProperty("dryRun") boolean dryRun,
                            @JsonProperty("simulateCronDate") boolean simulateCronDate,
                            @JsonProperty("jsmCleanup") boolean jsmCleanup) {
        this.dryRun = dryRun;
        this.simulateCronDate = simulateCronDate;
        this.jsmCleanup = jsmCleanup;
    }

    @JsonProperty
    public boolean isDryRun() {
        return dryRun;
    }

    @JsonProperty
    public boolean isSimulateCronDate() {
        return simulateCronDate;
    }

    @JsonProperty
    public boolean isJsmCleanup() {
        return this.jsmCleanup;
    }
}
