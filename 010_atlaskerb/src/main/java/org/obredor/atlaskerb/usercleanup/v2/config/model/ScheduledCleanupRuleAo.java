/*
 * Declares the Active Objects entity behind the KSSOCleanupRuleV2 table, one row per stored
 * cleanup rule. Active Objects supplies the implementation and maps each getter and setter pair to
 * the column named in its annotations, with the row id coming from Entity. Every list-like setting
 * is a single String column, and the cron settings are one String too. Values must therefore be
 * converted to and from the arrays, enums and CronAttributes used by the REST objects. The count
 * and threshold settings are primitive int columns.
 */
package org.obredor.atlaskerb.usercleanup.v2.config.model;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Mutator;
import net.java.ao.schema.Table;

/**
 * Scheduled Cleanup Rule for use with Active Objects
 */

@Table("KSSOCleanupRuleV2")
public interface ScheduledCleanupRuleAo extends Entity
{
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
     * The annotation value, not the method name, decides the column, so these whitelist methods
     * read and write the Allowlist columns.
     */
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
     * Holds all cron settings in one String column, which the method names mark as JSON, instead
     * of one column per attribute.
     */
    @Accessor("CronAttributes")
    String getCronAttributesJson();
    @Mutator("CronAttributes")
    void setCronAttributesJson(String cronAttributesJson);

    /**
     * Enum values are stored as their String form, so a stored value must match a constant name
     * when it is read back.
     */
    @Accessor("CleanupMode")
    String getCleanupMode();
    @Mutator("CleanupMode")
    void setCleanupMode(String cleanupMode);

    @Accessor("CleanupAction")
    String getCleanupAction();
    @Mutator("CleanupAction")
    void setCleanupAction(String cleanupAction);

    /**
     * groupsToRemove lives in the column named CleanupRuleId; renaming the annotation would detach
     * it from the rows already stored.
     */
    @Accessor("CleanupRuleId")
    String getGroupsToRemove();
    @Mutator("CleanupRuleId")
    void setGroupsToRemove(String groupsToRemove);


    @Accessor("CleanupEligibleGroups")
    String getCleanupEligibleGroups();
    @Mutator("CleanupEligibleGroups")
    void setCleanupEligibleGroups(String cleanupEligibleGroups);

    /**
     * Primitive int columns, so these settings cannot express an absent value the way the DTO's
     * boxed threshold can.
     */
    @Accessor("MaximumNumberOfUsers")
    int getMaximumNumberOfUsers();
    @Mutator("MaximumNumberOfUsers")
    void setMaximumNumberOfUsers(int maximumNumberOfUsers);

    @Accessor("TotalBillableUsers")
    int getTotalBillableUsers();
    @Mutator("TotalBillableUsers")
    void setTotalBillableUsers(int numberOfBillableUsers);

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
