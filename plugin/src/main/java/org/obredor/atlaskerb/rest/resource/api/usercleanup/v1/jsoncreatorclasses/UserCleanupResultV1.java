/*
 * Carries the outcome of one user cleanup run as a codehaus Jackson bean: run identifiers, the UTC
 * time as text, the dry-run and simulated-cron flags, the action with its group and inactivity
 * threshold, and the affected users. Jackson builds it through the annotated constructor. The
 * no-argument constructor leaves every field at its default. After construction, only runId can be
 * changed.
 */
package org.obredor.atlaskerb.rest.resource.api.usercleanup.v1.jsoncreatorclasses;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.utils.CleanupAction;

public class UserCleanupResultV1 {

    private String filenameId;
    private String runId;
    private String dateTimeUTC;
    private boolean dryRun;
    private boolean simulateCronDate;
    private UserSummary[] affectedUsers;
    private CleanupAction cleanupAction;
    private String groupToRemove;
    /**
     * The constructor takes a primitive int, so when the JSON leaves this out it becomes 0.
     */
    private int daysInactiveThreshold;

    public UserCleanupResultV1() { }

    @JsonCreator
    public UserCleanupResultV1(
            @JsonProperty("filenameId") String filenameId,
            @JsonProperty("runId") String runId,
            @JsonProperty("dateTimeUTC") String dateTimeUTC,
            @JsonProperty("dryRun") boolean dryRun,
            @JsonProperty("simulateCronDate") boolean simulateCronDate,
            @JsonProperty("affectedUsers") UserSummary[] affectedUsers,
            @JsonProperty("cleanupAction") CleanupAction cleanupAction,
            @JsonProperty("groupToRemove") String groupToRemove,
            @JsonProperty("daysInactiveThreshold") int daysInactiveThreshold
    ) {
        this.filenameId = filenameId;
        this.runId = runId;
        this.dateTimeUTC = dateTimeUTC;
        this.dryRun = dryRun;
        this.simulateCronDate = simulateCronDate;
        this.affectedUsers = affectedUsers;
        this.cleanupAction = cleanupAction;
        this.groupToRemove = groupToRemove;
        this.daysInactiveThreshold = daysInactiveThreshold;
    }

    @JsonProperty
    public String getFilenameId() {
        return filenameId;
    }

    @JsonProperty
    public String getDateTimeUTC() {
        return dateTimeUTC;
    }

    @JsonProperty
    public boolean getDryRun() {
        return dryRun;
    }

    @JsonProperty
    public boolean getSimulateCronDate() {
        return simulateCronDate;
    }

    /**
     * Returns the stored array itself, so changes made by the caller show in this result.
     */
    @JsonProperty
    public UserSummary[] getAffectedUsers() {
        return affectedUsers;
    }

    @JsonProperty
    public String getRunId() {
        return runId;
    }

    /**
     * The only mutator, which lets the run id be assigned after the rest of the result has been
     * built.
     */
    @JsonProperty
    public void setRunId(String runId) {
        this.runId = runId;
    }

    @JsonProperty
    public CleanupAction getCleanupAction() {
        return cleanupAction;
    }

    @JsonProperty
    public String getGroupToRemove() {
        return groupToRemove;
    }

    @JsonProperty
    public int getDaysInactiveThreshold() {
        return daysInactiveThreshold;
    }

}
