/*
 * Carries one cleanup rule between JSON and Java. Jackson builds it through the annotated
 * constructor, which reads each property by its JSON key, and writes it back out through the
 * @JsonProperty getters. After parsing, only id, isInitValue, changedByUsername,
 * nextRunDateTimeUtc and groupsToAdd can be changed, through their setters. nextRunDateTimeUtc is
 * never read from the input and gets a value only through its setter.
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
 * Type mapper class for JSON passed between the KSSO REST API and the KSSO AUI
 */

@JsonIgnoreProperties(ignoreUnknown = true) //Ignores unknown properties and does not break.
public class CleanupRuleDTOV2
{
    private String                  id;
    private String                  jobRunnerKey;
    private String                  displayName;
    /**
     * Boxed so that an absent or null JSON value can be held as null here; callers see it only
     * through the getter's conversion.
     */
    private Integer                 daysInactiveThreshold;
    private boolean                 isInitValue;
    private String                  changedByUsername;
    private CleanupMode             cleanupMode;
    private CleanupAction           cleanupAction;
    private String[]                groupsToRemove;
    private String[]                directoriesWhitelist;
    private String[]                groupsWhitelist;
    private String[]                usersWhitelist;
    private CronAttributes          cronAttributes;
    private String[]                cleanupEligibleGroups;
    /**
     * Not a constructor parameter, so it is null after parsing until setNextRunDateTimeUtc is
     * called.
     */
    private String                  nextRunDateTimeUtc;
    /**
     * Primitive int, so this field cannot hold an absent value and starts at 0.
     */
    private int                     totalBillableUsers;
    private int                     maximumNumberOfUsers;
    private PostCleanupAction       postCleanupAction;
    private String                  targetDirectoryTemplate;
    private String[]                groupsToAdd;

    public CleanupRuleDTOV2()
    {
    }

    @JsonCreator
    public CleanupRuleDTOV2(@JsonProperty("id") final String id,
                            @JsonProperty("jobRunnerKey") final String jobRunnerKey,
                            @JsonProperty("displayName") final String displayName,
                            @JsonProperty("daysInactiveThreshold") final Integer daysInactiveThreshold,
                            @JsonProperty("isInitValue") final boolean isInitValue,
                            @JsonProperty("changedByUsername") final String changedByUsername,
                            @JsonProperty("cleanupMode") final CleanupMode cleanupMode,
                            @JsonProperty("cleanupAction") final CleanupAction cleanupAction,
                            @JsonProperty("groupsToRemove") final String[] groupsToRemove,
                            @JsonProperty("directoriesWhitelist") final String[] directoriesWhitelist,
                            @JsonProperty("groupsWhitelist") final String[] groupsWhitelist,
                            @JsonProperty("usersWhitelist") final String[] usersWhitelist,
                            @JsonProperty("cronAttributes") final CronAttributes cronAttributes,
                            @JsonProperty("cleanupEligibleGroups") final String[] cleanupEligibleGroups,
                            @JsonProperty("totalBillableUsers") final int totalBillableUsers,
                            @JsonProperty("maximumNumberOfUsers") final int maximumNumberOfUsers,
                            @JsonProperty("postCleanupAction") final PostCleanupAction postCleanupAction,
                            @JsonProperty("targetDirectoryTemplate") final String targetDirectoryTemplate,
                            @JsonProperty("groupsToAdd") final String[] groupsToAdd)
    {
        this.id = id;
        this.jobRunnerKey = jobRunnerKey;
        this.displayName = displayName;
        this.daysInactiveThreshold = daysInactiveThreshold;
        this.isInitValue = isInitValue;
        this.changedByUsername = changedByUsername;
        // A missing cleanupMode falls back to USERS, so a payload such as {"id":"r1"} gives
        // getCleanupMode() == USERS, never null on this path.
        this.cleanupMode = cleanupMode != null ? cleanupMode : CleanupMode.USERS;
        this.cleanupAction = cleanupAction;
        // Arrays are stored by reference, so the caller's array and this object share the same
        // elements.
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
    }

    @JsonProperty
    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    @JsonProperty
    public String getJobRunnerKey()
    {
        return jobRunnerKey;
    }

    @JsonProperty
    public String getDisplayName()
    {
        return displayName;
    }

    /**
     * The explicit name pins the output key to isInitValue, the same key the constructor reads on
     * input.
     */
    @JsonProperty("isInitValue")
    public boolean getIsInitValue()
    {
        return isInitValue;
    }

    public void setIsInitValue(boolean isInitValue)
    {
        this.isInitValue = isInitValue;
    }
    
    @JsonProperty
    public int getDaysInactiveThreshold()
    {
        // A missing or null daysInactiveThreshold reads as 0, like the other int fields.
        return daysInactiveThreshold != null ? daysInactiveThreshold : 0;
    }

    @JsonProperty
    public CleanupMode getCleanupMode()
    {
        return cleanupMode;
    }

    @JsonProperty
    public CleanupAction getCleanupAction()
    {
        return cleanupAction;
    }

    @JsonProperty
    public String getChangedByUsername()
    {
        return changedByUsername;
    }

    /**
     * A null username is ignored and the current value kept, so passing an optional name cannot
     * erase one that was already set.
     */
    public void setChangedByUsername(String username)
    {
        if (username != null)
        {
            this.changedByUsername = username;
        }
    }

    /**
     * Returns the stored array itself, so changing its elements changes this rule.
     */
    @JsonProperty
    public String[] getGroupsToRemove()
    {
        return groupsToRemove;
    }

    @JsonProperty
    public String[] getDirectoriesWhitelist()
    {
        return directoriesWhitelist;
    }

    @JsonProperty
    public String[] getGroupsWhitelist()
    {
        return groupsWhitelist;
    }

    @JsonProperty
    public String[] getUsersWhitelist()
    {
        return usersWhitelist;
    }

    @JsonProperty
    public CronAttributes getCronAttributes()
    {
        return cronAttributes;
    }

    @JsonProperty
    public String[] getCleanupEligibleGroups()
    {
        return cleanupEligibleGroups;
    }

    @JsonProperty
    public int getTotalBillableUsers()
    {
        return totalBillableUsers;
    }

    @JsonProperty
    public int getMaximumNumberOfUsers()
    {
        return maximumNumberOfUsers;
    }

    @JsonProperty
    public String getNextRunDateTimeUtc()
    {
        return nextRunDateTimeUtc;
    }

    /**
     * Returns this so the next-run time can be set inside a chained expression, for example while
     * the rule is being added to a response.
     */
    public CleanupRuleDTOV2 setNextRunDateTimeUtc(String dateTimeUtc)
    {
        this.nextRunDateTimeUtc = dateTimeUtc;
        return this;
    }

    @JsonProperty
    public PostCleanupAction getPostCleanupAction()
    {
        return postCleanupAction;
    }

    @JsonProperty
    public String getTargetDirectoryTemplate()
    {
        return targetDirectoryTemplate;
    }

    @JsonProperty
    public String[] getGroupsToAdd()
    {
        return groupsToAdd;
    }

    /**
     * Replaces the array reference; the caller's array is then shared with this rule.
     */
    public void setGroupsToAdd(String[] groupsToAdd)
    {
        this.groupsToAdd = groupsToAdd;
    }
}
