/*
 * Extends the V1 cleanup run result with V2 user summaries, a job runner key, group arrays, user
 * counts and an hour-based inactivity threshold. The JSON constructor splits its input between the
 * parent and this class. The parent gets the run metadata, an empty V1 summary array and the
 * groups to remove as a single string, while the V2 summaries and the group array are stored here.
 * Because the same groups live in two forms, code that changes them must keep both in step.
 */
package org.obredor.atlaskerb.rest.resource.api.usercleanup.v2.jsoncreatorclasses;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.utils.CleanupAction;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.v1.jsoncreatorclasses.UserCleanupResultV1;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.v1.jsoncreatorclasses.UserSummary;
import org.obredor.atlaskerb.utils.ListParseUtils;

public class UserCleanupResultV2 extends UserCleanupResultV1 {

  /**
   * The V2 summaries live only here, since the JSON constructor always gives the parent an empty
   * UserSummary array.
   */
  private UserSummaryV2[] affectedUsersV2;
  private String jobRunnerKey;
  private String[] groupsToRemove;
  private String[] cleanupEligibleGroups;
  private int maximumNumberOfUsers;
  private int totalBillableUsers;
  /**
   * Holds zero when the JSON omits the value or sends null.
   */
  private int hoursInactiveThreshold;


  public UserCleanupResultV2() {
  }

  @JsonCreator
  public UserCleanupResultV2(@JsonProperty("filenameId") String filenameId,
                             @JsonProperty("runId") String runId,
                             @JsonProperty("jobRunnerKey") String jobRunnerKey,
                             @JsonProperty("dateTimeUTC") String dateTimeUTC,
                             @JsonProperty("dryRun") boolean dryRun,
                             @JsonProperty("simulateCronDate") boolean simulateCronDate,
                             @JsonProperty("affectedUsers") UserSummaryV2[] affectedUsers,
                             @JsonProperty("cleanupAction") CleanupAction cleanupAction,
                             @JsonProperty("groupsToRemove") String[] groupsToRemove,
                             @JsonProperty("cleanupEligibleGroups") String[] cleanupEligibleGroups,
                             @JsonProperty("daysInactiveThreshold") int daysInactiveThreshold,
                             @JsonProperty("totalBillableUsers") int totalBillableUsers,
                             @JsonProperty("maximumNumberOfUsers") int maximumNumberOfUsers,
                             @JsonProperty("hoursInactiveThreshold") Integer hoursInactiveThreshold) {
    // The parent gets null, not an empty string, when groupsToRemove is null or has length 0;
    // otherwise it gets the string that ListParseUtils builds from the array.
    super(filenameId, runId, dateTimeUTC, dryRun, simulateCronDate, new UserSummary[0], cleanupAction, groupsToRemove != null && groupsToRemove.length > 0 ? ListParseUtils.arrayToCommaSeparatedString(groupsToRemove) : null, daysInactiveThreshold);
    this.jobRunnerKey = jobRunnerKey;
    // The array is kept alongside the parent's string form, but setGroupsToRemove only replaces
    // this array and leaves the parent's string as it was.
    this.groupsToRemove = groupsToRemove;
    this.cleanupEligibleGroups = cleanupEligibleGroups;
    this.maximumNumberOfUsers = maximumNumberOfUsers;
    this.totalBillableUsers = totalBillableUsers;
    // The JSON key "affectedUsers" lands in this field and is read back through
    // getAffectedUsersV2.
    this.affectedUsersV2 = affectedUsers;
    // A boxed parameter lets a missing value become 0 rather than failing to bind a primitive; for
    // example, null gives 0 and 48 gives 48.
    this.hoursInactiveThreshold = hoursInactiveThreshold != null ? hoursInactiveThreshold.intValue() : 0;
  }

  @JsonProperty
  public UserSummaryV2[] getAffectedUsersV2() {
    return affectedUsersV2;
  }

  @JsonProperty
  public String[] getGroupsToRemove() {
    return groupsToRemove;
  }

  public void setAffectedUsersV2(UserSummaryV2[] affectedUsersV2) {
    this.affectedUsersV2 = affectedUsersV2;
  }

  public void setGroupsToRemove(String[] groupsToRemove) {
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
  public void setTotalBillableUsers(int totalBillableUsers){
    this.totalBillableUsers = totalBillableUsers;
  }

  @JsonProperty
  public String[] getCleanupEligibleGroups() {
    return cleanupEligibleGroups;
  }

  @JsonProperty
  public void setCleanupEligibleGroups(String[] cleanupEligibleGroups){
    this.cleanupEligibleGroups = cleanupEligibleGroups;
  }

  @JsonProperty
  public int getHoursInactiveThreshold(){
    return this.hoursInactiveThreshold;
  }

  @JsonProperty
  public void setHoursInactiveThreshold(int hoursInactiveThreshold){
    // The setter takes a primitive int, so null cannot be stored here after construction.
    this.hoursInactiveThreshold = hoursInactiveThreshold;
  }

  @JsonProperty
  public int getMaximumNumberOfUsers() {
    return maximumNumberOfUsers;
  }

  @JsonProperty
  public void setMaximumNumberOfUsers(int maximumNumberOfUsers){
    this.maximumNumberOfUsers = maximumNumberOfUsers;
  }

}
