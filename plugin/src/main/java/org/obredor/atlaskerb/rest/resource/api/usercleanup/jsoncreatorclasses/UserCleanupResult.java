/*
 * Records one cleanup run: the file it is stored under, its run id, a UTC timestamp, the dry-run
 * and simulated-date flags, and the users it affected. It also records the rule settings in force:
 * the action, the group to remove and the inactivity threshold. CleanupExecuteStatus carries an
 * array of these as lastRuns.
 */
package org.obredor.atlaskerb.rest.resource.api.usercleanup.jsoncreatorclasses;

import obredor.shaded.com.fasterxml.jackson.annotation.JsonCreator;
import obredor.shaded.com.fasterxml.jackson.annotation.JsonProperty;

import org.obredor.atlaskerb.rest.resource.api.usercleanup.utils.CleanupAction;

public class UserCleanupResult {
    private String filenameId;
    private String runId;
    private String dateTimeUTC;
    /**
     * Like simulateCronDate and daysInactiveThreshold, this is primitive, so a value missing from
     * the JSON reads as false or 0.
     */
    private boolean dryRun;
    private boolean simulateCronDate;
    private UserSummary[] affectedUsers;
    private CleanupAction cleanupAction;
    private String groupToRemove;
    private int daysInactiveThreshold;

    public UserCleanupResult() {

    }

    @JsonCreator
    public UserCleanupResult(@JsonProperty("filenameId") String filenameId,
                             @JsonProperty("runId") String runId,
                             @JsonProperty("dateTimeUTC") String dateTimeUTC,
                             @JsonProperty("dryRun") boolean dryRun,
                             @JsonProperty("simulateCronDate") boolean simulateCronDate,
                             @JsonProperty("affectedUsers") UserSummary[] affectedUsers,
                             @JsonProperty("cleanupAction") CleanupAction cleanupAction,
                             @JsonProperty("groupToRemove") String groupToRemove,
                             @JsonProperty("daysInactiveThreshold") int daysInactiveThreshold) {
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

    /**
     * Kept as the string supplied; nothing here parses or checks its format.
     */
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
     * Returns the stored array itself, so changes to its elements show up in this result.
     */
    @JsonProperty
    public UserSummary[] getAffectedUsers() {
        return affectedUsers;
    }

    /**
     * Lets the user list be replaced after construction; the array is stored as given.
     */
    public void setAffectedUsers(UserSummary[] affectedUsers) {
        this.affectedUsers = affectedUsers;
    }

    @JsonProperty
    public String getRunId() {
        return runId;
    }

    /**
     * Annotated as a JSON property like its getter, and lets the run id be replaced after
     * construction.
     */
    @JsonProperty
    public void setRunId(String runId) {
        this.runId = runId;
    }

    @JsonProperty
    public CleanupAction getCleanupAction() {
        return this.cleanupAction;
    }

    @JsonProperty
    public String getGroupToRemove() {
        return this.groupToRemove;
    }

    @JsonProperty
    public int getDaysInactiveThreshold() {
        return daysInactiveThreshold;
    }

}
