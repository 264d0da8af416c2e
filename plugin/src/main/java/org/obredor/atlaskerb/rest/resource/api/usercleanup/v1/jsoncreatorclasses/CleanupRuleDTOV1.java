/*
 * Holds a cleanup rule as exchanged over the REST API: the inactivity threshold, mode, action,
 * group to remove, group/role filter, whitelists of directories, groups and users, and the
 * schedule in CronAttributes. SetCleanupRule serializes this whole object to JSON and stores it
 * under the rule's mode. It reads cronAttributes to decide whether a job runs. Jackson builds it
 * through the annotated constructor, which also supplies a default mode.
 */
package org.obredor.atlaskerb.rest.resource.api.usercleanup.v1.jsoncreatorclasses;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.utils.CleanupAction;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.utils.CleanupMode;

/**
 * JSON object for a cleanup rule
 */
public class CleanupRuleDTOV1 {

  public CleanupRuleDTOV1()  {}

  @JsonCreator
  public CleanupRuleDTOV1(
      @JsonProperty("daysInactiveThreshold") Integer daysInactiveThreshold,
      @JsonProperty("isInitValue") boolean isInitValue,
      @JsonProperty("changedByUsername") String changedByUsername,
      @JsonProperty("cleanupMode") CleanupMode cleanupMode,
      @JsonProperty("cleanupAction") CleanupAction cleanupAction,
      @JsonProperty("groupToRemove") String groupToRemove,
      @JsonProperty("isInGroupOrRole") String[] isInGroupOrRole,
      @JsonProperty("directoriesWhitelist") String[] directoriesWhitelist,
      @JsonProperty("groupsWhitelist") String[] groupsWhitelist,
      @JsonProperty("usersWhitelist") String[] usersWhitelist,
      @JsonProperty("cronAttributes") CronAttributes cronAttributes
      ) {
    this.daysInactiveThreshold = daysInactiveThreshold;
    this.isInitValue = isInitValue;
    this.changedByUsername = changedByUsername;
    // A missing mode becomes USERS when the object is built through this constructor.
    // SetCleanupRule can then key storage and the job by mode, whereas the no-arg constructor
    // leaves the mode null.
    this.cleanupMode = cleanupMode != null ? cleanupMode : CleanupMode.USERS;
    this.cleanupAction = cleanupAction;
    this.groupToRemove = groupToRemove;
    this.isInGroupOrRole = isInGroupOrRole;
    this.directoriesWhitelist = directoriesWhitelist;
    this.groupsWhitelist = groupsWhitelist;
    this.usersWhitelist = usersWhitelist;
    this.cronAttributes = cronAttributes;
  }

  @JsonProperty
  public int getDaysInactiveThreshold() {
    // A null threshold is reported as 0, so the serialized rule shows 0 rather than leaving the
    // field out.
    return daysInactiveThreshold != null ? daysInactiveThreshold : 0;
  }

  @JsonProperty
  public CleanupMode getCleanupMode() {
    return cleanupMode;
  }

  @JsonProperty
  public CleanupAction getCleanupAction() { return cleanupAction; }

  @JsonProperty
  public boolean getIsInitValue() {
    return isInitValue;
  }

  @JsonProperty
  public String getChangedByUsername() {
    return changedByUsername;
  }

  /**
   * A null argument is ignored and the current value is kept. SetCleanupRule calls this with the
   * saving admin's username just before it serializes the rule.
   */
  public void setChangedByUsername(String username) {
    if (username != null) {
      changedByUsername = username;
    }
  }

  @JsonProperty
  public String getGroupToRemove() {
    return groupToRemove;
  }

  @JsonProperty
  public String[] getDirectoriesWhitelist() { return directoriesWhitelist; }

  @JsonProperty
  public String[] getGroupsWhitelist() { return groupsWhitelist; }

  @JsonProperty
  public String[] getUsersWhitelist() { return usersWhitelist; }

  @JsonProperty
  public CronAttributes getCronAttributes() {
    return cronAttributes;
  }


  /**
   * An Integer is used so that an absent threshold stays null until getDaysInactiveThreshold maps
   * it to 0.
   */
  private Integer daysInactiveThreshold;

  //Signifies if the cleanupRule is an init-value
  private boolean isInitValue;

  private String changedByUsername;

  private CleanupMode cleanupMode;

  private CleanupAction cleanupAction;

  private String groupToRemove;

  private String[] isInGroupOrRole;

  private String[] directoriesWhitelist;

  private String[] groupsWhitelist;

  private String[] usersWhitelist;

  /**
   * This may be null. SetCleanupRule then treats scheduling as off and destroys the mode's job.
   */
  private CronAttributes cronAttributes;

  /**
   * The value is filled from the creator's "isInGroupOrRole" key or by this setter.
   */
  public String[] getIsInGroupOrRole() {
    return isInGroupOrRole;
  }

  public void setIsInGroupOrRole(String[] isInGroupOrRole) {
    this.isInGroupOrRole = isInGroupOrRole;
  }
}
