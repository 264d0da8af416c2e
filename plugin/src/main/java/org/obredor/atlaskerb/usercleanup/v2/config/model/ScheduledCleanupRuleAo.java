/*
 * Active Objects entity for one scheduled cleanup rule, stored in the KSSOCleanupRuleV2 table with
 * the integer ID inherited from Entity. The name in each getter's @Accessor and setter's @Mutator
 * annotation binds it to a column, not the method name. Renaming a method keeps its column, while
 * changing an annotation string points it at another column. Groups, users and directories are
 * held as comma-separated strings and cron attributes as JSON text, both produced by
 * ScheduledCleanupRuleMapper. Setter changes are written only when save() is called.
 */
package org.obredor.atlaskerb.usercleanup.v2.config.model;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Mutator;
import net.java.ao.schema.Table;

@Table("KSSOCleanupRuleV2")
public interface ScheduledCleanupRuleAo extends Entity {

  @Accessor("JobRunnerKey")
  String getJobRunnerKey();

  @Mutator("JobRunnerKey")
  void setJobRunnerKey(String jobRunnerKey);

  @Accessor("DisplayName")
  String getDisplayName();

  @Mutator("DisplayName")
  void setDisplayName(String displayName);

  @Accessor("ChangedByUsername")
  String getChangedByUsername();

  @Mutator("ChangedByUsername")
  void setChangedByUsername(String changedByUsername);

  @Accessor("InactiveThreshold")
  int getDaysInactiveThreshold();

  @Mutator("InactiveThreshold")
  void setDaysInactiveThreshold(int daysInactiveThreshold);

  /**
   * Unlike the other numeric fields this is a boxed Integer, so null can be set and read back.
   */
  @Accessor("HoursInactiveThreshold")
  Integer getHoursInactiveThreshold();

  @Mutator("HoursInactiveThreshold")
  void setHoursInactiveThreshold(Integer hoursInactiveThreshold);

  @Accessor("DirectoriesAllowlist")
  String getDirectoriesWhitelist();

  @Mutator("DirectoriesAllowlist")
  void setDirectoriesWhitelist(String directoriesWhitelist);

  @Accessor("GroupsAllowlist")
  String getGroupsWhitelist();

  @Mutator("GroupsAllowlist")
  void setGroupsWhitelist(String groupsWhitelist);

  @Accessor("UsersAllowlist")
  String getUsersWhitelist();

  @Mutator("UsersAllowlist")
  void setUsersWhitelist(String usersWhitelist);

  /**
   * Holds the serialised CronAttributes; text that fails to deserialise is mapped to null cron
   * attributes.
   */
  @Accessor("CronAttributes")
  String getCronAttributesJson();

  @Mutator("CronAttributes")
  void setCronAttributesJson(String cronAttributesJson);

  @Accessor("CleanupMode")
  String getCleanupMode();

  @Mutator("CleanupMode")
  void setCleanupMode(String cleanupMode);

  @Accessor("CleanupAction")
  String getCleanupAction();

  @Mutator("CleanupAction")
  void setCleanupAction(String cleanupAction);

  /**
   * Groups to remove are kept, as a comma-separated list, in the column named CleanupRuleId.
   */
  @Accessor("CleanupRuleId")
  String getGroupsToRemove();

  @Mutator("CleanupRuleId")
  void setGroupsToRemove(String groupsToRemove);

  @Accessor("CleanupEligibleGroups")
  String getCleanupEligibleGroups();

  @Mutator("CleanupEligibleGroups")
  void setCleanupEligibleGroups(String cleanupEligibleGroups);

  @Accessor("MaximumNumberOfUsers")
  int getMaximumNumberOfUsers();

  @Mutator("MaximumNumberOfUsers")
  void setMaximumNumberOfUsers(int maximumNumberOfUsers);

  @Accessor("TotalBillableUsers")
  int getTotalBillableUsers();

  @Mutator("TotalBillableUsers")
  void setTotalBillableUsers(int totalBillableUsers);

  @Accessor("PostCleanupAction")
  String getPostCleanupAction();

  @Mutator("PostCleanupAction")
  void setPostCleanupAction(String postCleanupAction);

  @Accessor("TargetDirectoryTemplate")
  String getTargetDirectoryTemplate();

  @Mutator("TargetDirectoryTemplate")
  void setTargetDirectoryTemplate(String targetDirectoryTemplate);

  @Accessor("GroupsToAdd")
  String getGroupsToAdd();

  @Mutator("GroupsToAdd")
  void setGroupsToAdd(String groupsToAdd);

}
