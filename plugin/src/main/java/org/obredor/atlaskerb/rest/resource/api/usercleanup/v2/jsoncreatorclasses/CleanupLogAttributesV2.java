/*
 * Jackson builds this request through the annotated constructor, which hands dryRun and
 * simulateCronDate to the RunAttributes parent and keeps the fetch count and flags here. The
 * annotated getters expose those values again. includeUsers is normalised to false whenever it is
 * missing or null.
 */
package org.obredor.atlaskerb.rest.resource.api.usercleanup.v2.jsoncreatorclasses;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.v1.jsoncreatorclasses.RunAttributes;

/**
 * Attributes used on a request to list the latest cleanup run entries.
 */
public class CleanupLogAttributesV2 extends RunAttributes {

    private int nofRunsToFetch;
    private boolean includeAllLogs;
    private boolean jsmCleanup;
    /**
     * Boxed so JSON can send null, but it starts at false and every write normalises null to
     * false, so isIncludeUsers never unboxes null.
     */
    private Boolean includeUsers = false;

    public CleanupLogAttributesV2() {
    }

    @JsonCreator
    public CleanupLogAttributesV2(@JsonProperty("nofRunsToFetch") int nofRunsToFetch,
                                  @JsonProperty("dryRun") boolean dryRun,
                                  @JsonProperty("simulateCronDate") boolean simulateCronDate,
                                  @JsonProperty("includeAllLogs") boolean includeAllLogs,
                                  @JsonProperty("jsmCleanup") boolean jsmCleanup,
                                  @JsonProperty("includeUsers") Boolean includeUsers) {
        // The third parent argument is fixed to false, so JSON for this request cannot set it.
        super(dryRun, simulateCronDate, false);
        this.nofRunsToFetch = nofRunsToFetch;
        this.includeAllLogs = includeAllLogs;
        this.jsmCleanup = jsmCleanup;

        // For example, a body without "includeUsers" yields false here, the same as the
        // no-argument constructor.
        this.includeUsers = includeUsers != null ? includeUsers : false;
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

    public boolean isIncludeUsers() {
        return includeUsers;
    }

    public void setIncludeUsers(Boolean includeUsers) {
        this.includeUsers = includeUsers != null ? includeUsers : false;
    }
}
