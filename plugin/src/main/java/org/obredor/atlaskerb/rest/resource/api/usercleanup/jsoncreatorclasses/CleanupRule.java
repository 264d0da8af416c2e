/*
 * Holds one cleanup rule, both as received by the set request and as stored JSON. It carries the
 * inactivity threshold, the action, a group to remove, whitelists of directories, groups and
 * users, the mode and a nested cron schedule. SetCleanupRule overwrites changedByUsername with the
 * caller before serialising the rule back out. It then reads cronAttributes to decide on
 * scheduling.
 */
package org.obredor.atlaskerb.rest.resource.api.usercleanup.jsoncreatorclasses;

import obredor.shaded.com.fasterxml.jackson.annotation.JsonCreator;
import obredor.shaded.com.fasterxml.jackson.annotation.JsonProperty;

import org.obredor.atlaskerb.rest.resource.api.usercleanup.utils.CleanupAction;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.utils.CleanupMode;

public class CleanupRule {
    /**
     * Boxed so a missing JSON value stays null; the getter reports that as 0.
     */
    private Integer daysInactiveThreshold;
    private boolean isInitValue;
    private String changedByUsername;
    private CleanupMode cleanupMode;
    private CleanupAction cleanupAction;
    private String groupToRemove;
    private String[] directoriesWhitelist;
    private String[] groupsWhitelist;
    private String[] usersWhitelist;
    private CronAttributes cronAttributes;

    public CleanupRule() {

    }

    @JsonCreator
    public CleanupRule(@JsonProperty("daysInactiveThreshold") Integer daysInactiveThreshold,
                       @JsonProperty("isInitValue") boolean isInitValue,
                       @JsonProperty("changedByUsername") String changedByUsername,
                       @JsonProperty("cleanupMode") CleanupMode cleanupMode,
                       @JsonProperty("cleanupAction") CleanupAction cleanupAction,
                       @JsonProperty("groupToRemove") String groupToRemove,
                       @JsonProperty("directoriesWhitelist") String[] directoriesWhitelist,
                       @JsonProperty("groupsWhitelist") String[] groupsWhitelist,
                       @JsonProperty("usersWhitelist") String[] usersWhitelist,
                       @JsonProperty("cronAttributes") CronAttributes cronAttributes
    ) {
        this.daysInactiveThreshold = daysInactiveThreshold;
        this.isInitValue = isInitValue;
        this.changedByUsername = changedByUsername;
        // A missing or null cleanupMode becomes USERS, so objects built from JSON never hold a
        // null mode; the no-argument constructor leaves it null.
        this.cleanupMode = (cleanupMode != null) ? cleanupMode : CleanupMode.USERS;
        this.cleanupAction = cleanupAction;
        this.groupToRemove = groupToRemove;
        this.directoriesWhitelist = directoriesWhitelist;
        this.groupsWhitelist = groupsWhitelist;
        this.usersWhitelist = usersWhitelist;
        this.cronAttributes = cronAttributes;
    }

    /**
     * Unboxes with a default: null yields 0 and 30 yields 30, so a rule saved without a threshold
     * is written back with 0.
     */
    @JsonProperty
    public int getDaysInactiveThreshold() {
        return daysInactiveThreshold != null ? daysInactiveThreshold : 0;
    }

    @JsonProperty
    public CleanupMode getCleanupMode() {
        return this.cleanupMode;
    }

    @JsonProperty
    public CleanupAction getCleanupAction() {
        return this.cleanupAction;
    }

    @JsonProperty
    public boolean getIsInitValue() {
        return this.isInitValue;
    }

    @JsonProperty
    public String getChangedByUsername() {
        return this.changedByUsername;
    }

    /**
     * A null username is ignored and the previous value is kept, which may be whatever the client
     * sent in the body.
     */
    public void setChangedByUsername(String username) {
        if (username != null)
            this.changedByUsername = username;
    }

    @JsonProperty
    public String getGroupToRemove() {
        return this.groupToRemove;
    }

    @JsonProperty
    public String[] getDirectoriesWhitelist() {
        return directoriesWhitelist;
    }

    @JsonProperty
    public String[] getGroupsWhitelist() {
        return groupsWhitelist;
    }

    @JsonProperty
    public String[] getUsersWhitelist() {
        return usersWhitelist;
    }

    /**
     * May be null; SetCleanupRule checks for that before reading the schedule fields.
     */
    @JsonProperty
    public CronAttributes getCronAttributes() {
        return this.cronAttributes;
    }
}
