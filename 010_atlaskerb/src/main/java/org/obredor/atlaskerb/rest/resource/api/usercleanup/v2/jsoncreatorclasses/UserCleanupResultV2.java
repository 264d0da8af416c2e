/*
 * Holds the outcome of one cleanup run in JSON form, layering v2 fields on top of the v1 result it
 * extends. The constructor passes the shared run data to the base class, but hands it an empty v1
 * user list and keeps the affected users as UserSummaryV2 entries in its own field. groupsToRemove
 * is kept twice: as the original array here and, joined into one string, in the base class. The
 * remaining v2 fields have plain getters and setters.
 */
package org.obredor.atlaskerb.rest.resource.api.usercleanup.v2.jsoncreatorclasses;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.utils.CleanupAction;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.v1.jsoncreatorclasses.UserCleanupResultV1;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.v1.jsoncreatorclasses.UserSummary;
import org.obredor.atlaskerb.utils.ListParseUtils;

public class UserCleanupResultV2 extends UserCleanupResultV1
{
    /**
     * Read by the constructor from the JSON key affectedUsers, but written out under
     * affectedUsersV2, the name Jackson derives from its getter.
     */
    private UserSummaryV2[] affectedUsersV2;
    private String jobRunnerKey;
    private String[] groupsToRemove;
    private String[] cleanupEligibleGroups;
    private int maximumNumberOfUsers;
    private int totalBillableUsers;

    public UserCleanupResultV2()
    {

    }

    /**
     * Jackson's entry point for parsing a result. dateTimeUTC, dryRun, simulateCronDate,
     * cleanupAction and daysInactiveThreshold go only to the base class and have no fields here.
     * For groupsToRemove, the base class gets one joined string, or null when the array is null or
     * empty: {"g1","g2"} becomes a single string, while {} and null both become null.
     */
    @JsonCreator
    public UserCleanupResultV2(@JsonProperty("filenameId") final String filenameId,
                               @JsonProperty("runId") final String runId,
                               @JsonProperty("jobRunnerKey") final String jobRunnerKey,
                               @JsonProperty("dateTimeUTC") final String dateTimeUTC,
                               @JsonProperty("dryRun") final boolean dryRun,
                               @JsonProperty("simulateCronDate") final boolean simulateCronDate,
                               @JsonProperty("affectedUsers") final UserSummaryV2[] affectedUsers,
                               @JsonProperty("cleanupAction") final CleanupAction cleanupAction,
                               @JsonProperty("groupsToRemove") final String[] groupsToRemove,
                               @JsonProperty("cleanupEligibleGroups") final String[] cleanupEligibleGroups,
                               @JsonProperty("daysInactiveThreshold") final int daysInactiveThreshold,
                               @JsonProperty("totalBillableUsers") final int totalBillableUsers,
                               @JsonProperty("maximumNumberOfUsers") final int maximumNumberOfUsers)
    {
        // The base class gets an empty user array; the affected users are kept in affectedUsersV2
        super(filenameId, runId, dateTimeUTC, dryRun, simulateCronDate, new UserSummary[0], cleanupAction,
                (groupsToRemove != null && groupsToRemove.length > 0 ? ListParseUtils.arrayToCommaSeparatedString(groupsToRemove) : null),
                daysInactiveThreshold);
        this.jobRunnerKey = jobRunnerKey;
        // The array is kept exactly as given, including an empty one that the base class saw as
        // null.
        this.groupsToRemove = groupsToRemove;
        this.cleanupEligibleGroups = cleanupEligibleGroups;
        this.maximumNumberOfUsers = maximumNumberOfUsers;
        this.totalBillableUsers = totalBillableUsers;
        this.affectedUsersV2 = affectedUsers;
    }

    @JsonProperty
    public UserSummaryV2[] getAffectedUsersV2() {
        return affectedUsersV2;
    }

    @JsonProperty
    public String[] getGroupsToRemove()
    {
        return groupsToRemove;
    }

    /**
     * Replaces only the v2 list and leaves the base class's user array untouched.
     */
    public void setAffectedUsersV2(UserSummaryV2[] affectedUsersV2) {
        this.affectedUsersV2 = affectedUsersV2;
    }

    /**
     * Updates only this array; the joined string given to the base class at construction is not
     * recomputed, so the two can differ after this call.
     */
    public void setGroupsToRemove(String[] groupsToRemove)
    {
        this.groupsToRemove = groupsToRemove;
    }

    @JsonProperty
    public String getJobRunnerKey() {
        return jobRunnerKey;
    }

    @JsonProperty
    public int getTotalBillableUsers() {
        return totalBillableUsers;
    }

    @JsonProperty
    public void setTotalBillableUsers(int totalBillableUsers) {
        this.totalBillableUsers = totalBillableUsers;
    }

    @JsonProperty
    public String[] getCleanupEligibleGroups() {
        return cleanupEligibleGroups;
    }

    @JsonProperty
    public void setCleanupEligibleGroups(String[] cleanupEligibleGroups) {
        this.cleanupEligibleGroups = cleanupEligibleGroups;
    }

    @JsonProperty
    public int getMaximumNumberOfUsers() {
        return maximumNumberOfUsers;
    }

    @JsonProperty
    public void setMaximumNumberOfUsers(int maximumNumberOfUsers) {
        this.maximumNumberOfUsers = maximumNumberOfUsers;
    }
}
