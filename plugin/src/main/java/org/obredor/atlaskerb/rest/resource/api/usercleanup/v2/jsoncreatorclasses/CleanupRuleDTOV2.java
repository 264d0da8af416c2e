/*
 * Holds one user-cleanup rule as it crosses the REST layer in JSON, using the Jackson 1.x
 * annotations. Reading goes only through the @JsonCreator constructor, which maps each named key
 * to a field and fills defaults for a missing mode or hour threshold. Writing goes through the
 * @JsonProperty getters, which emit the same key names, so a written rule can be read back. After
 * construction, a few setters can still change the id, the init flag, the username, the groups to
 * add and the next run time; the other fields are fixed once built.
 */
package org.obredor.atlaskerb.rest.resource.api.usercleanup.v2.jsoncreatorclasses;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.utils.CleanupAction;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.utils.CleanupMode;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.utils.PostCleanupAction;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.v1.jsoncreatorclasses.CronAttributes;

/**
 * Unknown JSON keys are skipped instead of failing deserialization, so extra fields in a rule
 * payload are dropped silently.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CleanupRuleDTOV2 {

  private String id;
  private String jobRunnerKey;
  private String displayName;
  /**
   * Kept as a nullable Integer, unlike hoursInactiveThreshold, which is turned into 0 in the
   * creator; the null is only mapped to 0 when the getter reads it.
   */
  private Integer daysInactiveThreshold;
  private boolean isInitValue;
  private String changedByUsername;
  private CleanupMode cleanupMode;
  private CleanupAction cleanupAction;
  /**
   * Each array here is stored as the same reference that was passed in, and its getter hands back
   * that reference, so a caller who changes a returned array also changes this rule.
   */
  private String[] groupsToRemove;
  private String[] directoriesWhitelist;
  private String[] groupsWhitelist;
  private String[] usersWhitelist;
  private CronAttributes cronAttributes;
  private String[] cleanupEligibleGroups;
  /**
   * Not a creator parameter; it is filled only through setNextRunDateTimeUtc after the rule is
   * built.
   */
  private String nextRunDateTimeUtc;
  /**
   * Both counts are primitives, so they are never null here and are always written out as numbers.
   */
  private int totalBillableUsers;
  private int maximumNumberOfUsers;
  private PostCleanupAction postCleanupAction;
  private String targetDirectoryTemplate;
  private String[] groupsToAdd;
  private int hoursInactiveThreshold;


  /**
   * Unlike the creator, this leaves cleanupMode null, and hoursInactiveThreshold stays 0.
   */
  public CleanupRuleDTOV2() {
  }

  /**
   * Jackson builds every deserialized rule with this constructor; nextRunDateTimeUtc has no
   * parameter, so it is always null until its setter runs.
   */
  @JsonCreator
  public CleanupRuleDTOV2(@JsonProperty("id") String id,
                          @JsonProperty("jobRunnerKey") String jobRunnerKey,
                          @JsonProperty("displayName") String displayName,
                          @JsonProperty("daysInactiveThreshold") Integer daysInactiveThreshold,
                          @JsonProperty("isInitValue") boolean isInitValue,
                          @JsonProperty("changedByUsername") String changedByUsername,
                          @JsonProperty("cleanupMode") CleanupMode cleanupMode,
                          @JsonProperty("cleanupAction") CleanupAction cleanupAction,
                          @JsonProperty("groupsToRemove") String[] groupsToRemove,
                          @JsonProperty("directoriesWhitelist") String[] directoriesWhitelist,
                          @JsonProperty("groupsWhitelist") String[] groupsWhitelist,
                          @JsonProperty("usersWhitelist") String[] usersWhitelist,
                          @JsonProperty("cronAttributes") CronAttributes cronAttributes,
                          @JsonProperty("cleanupEligibleGroups") String[] cleanupEligibleGroups,
                          @JsonProperty("totalBillableUsers") int totalBillableUsers,
                          @JsonProperty("maximumNumberOfUsers") int maximumNumberOfUsers,
                          @JsonProperty("postCleanupAction") PostCleanupAction postCleanupAction,
                          @JsonProperty("targetDirectoryTemplate") String targetDirectoryTemplate,
                          @JsonProperty("groupsToAdd") String[] groupsToAdd,
                          @JsonProperty("hoursInactiveThreshold") Integer hoursInactiveThreshold) {
    this.id = id;
    this.jobRunnerKey = jobRunnerKey;
    this.displayName = displayName;
    this.daysInactiveThreshold = daysInactiveThreshold;
    this.isInitValue = isInitValue;
    this.changedByUsername = changedByUsername;
    // A missing or null "cleanupMode" becomes CleanupMode.USERS, so rules built by this
    // constructor never have a null mode.
    this.cleanupMode = cleanupMode != null ? cleanupMode : CleanupMode.USERS;
    this.cleanupAction = cleanupAction;
    this.groupsToRemove = groupsToRemove;
    this.directoriesWhitelist = directoriesWhitelist;
    this.groupsWhitelist = groupsWhitelist;
    this.usersWhitelist = usersWhitelist;
    this.cronAttributes = cronAttributes;
    this.cleanupEligibleGroups = cleanupEligibleGroups;
    this.totalBillableUsers = totalBillableUsers;
    this.maximumNumberOfUsers = maximumNumberOfUsers;
    this.postCleanupAction = postCleanupAction;
    this.targetDirectoryTemplate = targetDirectoryTemplate;
    this.groupsToAdd = groupsToAdd;
    // Taken as Integer so an absent key arrives as null; that is stored as 0, since the field is a
    // primitive int.
    this.hoursInactiveThreshold = hoursInactiveThreshold != null ? hoursInactiveThreshold.intValue() : 0;
  }

  /**
   * Only the getters carry annotations, so output is driven by them; input does not depend on the
   * setters, because the creator reads every key.
   */
  @JsonProperty
  public String getId() {
    return id;
  }

  /**
   * The only way to change the id after construction.
   */
  public void setId(String id) {
    this.id = id;
  }

  @JsonProperty
  public String getJobRunnerKey() {
    return this.jobRunnerKey;
  }

  @JsonProperty
  public String getDisplayName() {
    return this.displayName;
  }

  /**
   * Named explicitly so the written key matches the "isInitValue" key the creator reads.
   */
  @JsonProperty("isInitValue")
  public boolean getIsInitValue() {
    return this.isInitValue;
  }

  /**
   * Pairs with getIsInitValue; no validation is done, so the flag can be flipped either way at any
   * time.
   */
  public void setIsInitValue(boolean isInitValue) {
    this.isInitValue = isInitValue;
  }

  @JsonProperty
  public int getDaysInactiveThreshold() {
    // A rule read from JSON without "daysInactiveThreshold" reports 0 here and is written out as
    // 0. For example, an input with no days key gives an output with "daysInactiveThreshold": 0,
    // so a round trip turns an absent value into an explicit zero.
    return this.daysInactiveThreshold != null ? this.daysInactiveThreshold.intValue() : 0;
  }

  @JsonProperty
  public int getHoursInactiveThreshold() {
    // Already an int, because the creator mapped a missing key to 0; for example, an input without
    // "hoursInactiveThreshold" is written back with 0.
    return this.hoursInactiveThreshold;
  }

  @JsonProperty
  public CleanupMode getCleanupMode() {
    // Non-null for rules built by the creator, but null for rules made with the no-argument
    // constructor.
    return this.cleanupMode;
  }

  @JsonProperty
  public CleanupAction getCleanupAction() {
    return this.cleanupAction;
  }

  @JsonProperty
  public String getChangedByUsername() {
    return this.changedByUsername;
  }

  /**
   * A null username is ignored and the previous value is kept.
   */
  public void setChangedByUsername(String username) {
    if (username != null) this.changedByUsername = username;
  }

  @JsonProperty
  public String[] getGroupsToRemove() {
    return this.groupsToRemove;
  }

  @JsonProperty
  public String[] getDirectoriesWhitelist() {
    return this.directoriesWhitelist;
  }

  @JsonProperty
  public String[] getGroupsWhitelist() {
    return this.groupsWhitelist;
  }

  @JsonProperty
  public String[] getUsersWhitelist() {
    return this.usersWhitelist;
  }

  @JsonProperty
  public CronAttributes getCronAttributes() {
    return this.cronAttributes;
  }

  @JsonProperty
  public String[] getCleanupEligibleGroups() {
    return cleanupEligibleGroups;
  }

  @JsonProperty
  public int getTotalBillableUsers() {
    return totalBillableUsers;
  }

  @JsonProperty
  public int getMaximumNumberOfUsers() {
    return maximumNumberOfUsers;
  }

  @JsonProperty
  public String getNextRunDateTimeUtc() {
    return nextRunDateTimeUtc;
  }

  /**
   * Returns this so the call can be chained, for example straight after building the rule.
   */
  public CleanupRuleDTOV2 setNextRunDateTimeUtc(String dateTimeUtc) {
    // Any value is stored as given, including null, which clears a previously set time.
    nextRunDateTimeUtc = dateTimeUtc;
    return this;
  }

  @JsonProperty
  public PostCleanupAction getPostCleanupAction() {
    return postCleanupAction;
  }

  @JsonProperty
  public String getTargetDirectoryTemplate() {
    return targetDirectoryTemplate;
  }

  @JsonProperty
  public String[] getGroupsToAdd() {
    return groupsToAdd;
  }

  /**
   * Stores the reference as given, with no copy or null check; a null here is written out as a
   * null "groupsToAdd".
   */
  public void setGroupsToAdd(String[] groupsToAdd){
    this.groupsToAdd = groupsToAdd;
  }
}
