/*
 * Adds log-fetching options to the dry-run flags: how many runs to fetch, whether to include all
 * logs, whether the JSM cleanup is meant and whether to fetch current data.
 */
package org.obredor.atlaskerb.rest.resource.api.usercleanup.jsoncreatorclasses;

import obredor.shaded.com.fasterxml.jackson.annotation.JsonCreator;
import obredor.shaded.com.fasterxml.jackson.annotation.JsonProperty;

public class CleanupLogAttributes extends DryRunAttributes {
    private int nofRunsToFetch;
    private boolean includeAllLogs;
    private boolean jsmCleanup;
    private boolean fetchCurrentData;

    public CleanupLogAttributes() {

    }

    @JsonCreator
    public CleanupLogAttributes(@JsonProperty("nofRunsToFetch") int nofRunsToFetch,
                                @JsonProperty("dryRun") boolean dryRun,
                                @JsonProperty("simulateCronDate") boolean simulateCronDate,
                                @JsonProperty("includeAllLogs") boolean includeAllLogs,
                                @JsonProperty("jsmCleanup") boolean jsmCleanup,
                                @JsonProperty("fetchCurrentData") boolean fetchCurrentData) {
        // The inherited jsmCleanup is always passed as false, so isJsmCleanup() on this object
        // returns false. The JSON jsmCleanup value lands only in this class's own field, which
        // getJsmCleanup() returns.
        super(dryRun, simulateCronDate, false);
        this.nofRunsToFetch = nofRunsToFetch;
        this.includeAllLogs = includeAllLogs;
        this.jsmCleanup = jsmCleanup;
        this.fetchCurrentData = fetchCurrentData;
    }

    @JsonProperty
    public int getNofRunsToFetch() {
        return nofRunsToFetch;
    }

    @JsonProperty
    public boolean getIncludeAllLogs() {
        return includeAllLogs;
    }

    @JsonProperty
    public boolean getJsmCleanup() {
        return jsmCleanup;
    }

    @JsonProperty
    public boolean isFetchCurrentData() {
        return fetchCurrentData;
    }
}
