/*
 * Converts scheduled cleanup rules between the REST DTO and the Active Objects entity. Writing
 * copies each DTO field onto an entity the caller supplies and returns that same entity without
 * saving it, so the caller must call save(). List fields are flattened to comma-separated strings
 * by ListParseUtils and split back on read. Cron attributes are stored as JSON, and the three enum
 * fields as their toString value, parsed back on read. Reading tolerates bad stored data: an
 * unparsable enum or cron JSON is logged and replaced by a fallback instead of failing the
 * mapping.
 */
package org.obredor.atlaskerb.usercleanup.v2.config.model.util;

import jakarta.inject.Inject;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.utils.CleanupAction;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.utils.CleanupMode;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.utils.PostCleanupAction;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.v1.jsoncreatorclasses.CronAttributes;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.v2.jsoncreatorclasses.CleanupRuleDTOV2;
import org.obredor.atlaskerb.usercleanup.v2.config.model.ScheduledCleanupRuleAo;
import org.obredor.atlaskerb.utils.JsonWrapper;
import org.obredor.atlaskerb.utils.ListParseUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ScheduledCleanupRuleMapper {
    private final JsonWrapper jsonWrapper;
    private final Logger log = LoggerFactory.getLogger(ScheduledCleanupRuleMapper.class);

    @Inject
    public ScheduledCleanupRuleMapper(JsonWrapper jsonWrapper){
        this.jsonWrapper = jsonWrapper;
    }

    /**
     * Maps json dto to internal atlas AO
     *
     * @param jsonDtoCleanupRule       cleanup rule to map from
     * @param scheduledCleanupRuleAo   Atlas AO to map to
     */
    public ScheduledCleanupRuleAo mapCleanupRuleToActiveObjects(@NonNull CleanupRuleDTOV2 jsonDtoCleanupRule,
                                                                @NonNull ScheduledCleanupRuleAo scheduledCleanupRuleAo) {
        scheduledCleanupRuleAo.setChangedByUsername(jsonDtoCleanupRule.getChangedByUsername());
        scheduledCleanupRuleAo.setDisplayName(jsonDtoCleanupRule.getDisplayName());
        scheduledCleanupRuleAo.setDaysInactiveThreshold(jsonDtoCleanupRule.getDaysInactiveThreshold());
        scheduledCleanupRuleAo.setHoursInactiveThreshold(jsonDtoCleanupRule.getHoursInactiveThreshold());
        scheduledCleanupRuleAo.setDirectoriesWhitelist(ListParseUtils.arrayToCommaSeparatedString(jsonDtoCleanupRule.getDirectoriesWhitelist()));
        scheduledCleanupRuleAo.setGroupsWhitelist(ListParseUtils.arrayToCommaSeparatedString(jsonDtoCleanupRule.getGroupsWhitelist()));
        scheduledCleanupRuleAo.setUsersWhitelist(ListParseUtils.arrayToCommaSeparatedString(jsonDtoCleanupRule.getUsersWhitelist()));

        // If the cron attributes cannot be serialised, the setter is skipped and only a warning is
        // logged, so an edited entity keeps its previous cron JSON and a new one leaves it unset.
        jsonWrapper.tryBuildJsonString(jsonDtoCleanupRule.getCronAttributes())
                .onSuccess(scheduledCleanupRuleAo::setCronAttributesJson)
                .onFailure((t) -> {
                    log.warn("Failed to parse cronattributes {} for cleanup rule with ID {}", jsonDtoCleanupRule.getCronAttributes(),
                            scheduledCleanupRuleAo.getID(), t);
                });

        // These toString calls need a non-null mode, action and post-cleanup action in the DTO; a
        // null one throws NullPointerException, which the service's add and edit handlers log and
        // wrap.
        scheduledCleanupRuleAo.setCleanupMode(jsonDtoCleanupRule.getCleanupMode().toString());
        scheduledCleanupRuleAo.setCleanupAction(jsonDtoCleanupRule.getCleanupAction().toString());
        scheduledCleanupRuleAo.setGroupsToRemove(ListParseUtils.arrayToCommaSeparatedString(jsonDtoCleanupRule.getGroupsToRemove()));
        scheduledCleanupRuleAo.setCleanupEligibleGroups(ListParseUtils.arrayToCommaSeparatedString(jsonDtoCleanupRule.getCleanupEligibleGroups()));
        scheduledCleanupRuleAo.setTotalBillableUsers(jsonDtoCleanupRule.getTotalBillableUsers());
        scheduledCleanupRuleAo.setMaximumNumberOfUsers(jsonDtoCleanupRule.getMaximumNumberOfUsers());
        // Copies the DTO's job runner key as is; on add, the service overwrites it afterwards with
        // a generated one.
        scheduledCleanupRuleAo.setJobRunnerKey(jsonDtoCleanupRule.getJobRunnerKey());
        scheduledCleanupRuleAo.setPostCleanupAction(jsonDtoCleanupRule.getPostCleanupAction().toString());
        scheduledCleanupRuleAo.setTargetDirectoryTemplate(jsonDtoCleanupRule.getTargetDirectoryTemplate());
        scheduledCleanupRuleAo.setGroupsToAdd(ListParseUtils.arrayToCommaSeparatedString(jsonDtoCleanupRule.getGroupsToAdd()));
        // The instance passed in is the one returned, with all changes pending until save().
        return scheduledCleanupRuleAo;
    }

    /**
     * Maps internal atlas AO to json DTO
     *
     * @param scheduledCleanupRuleAo AtlastAO to parse
     * @return DTO used in API
     */
    public CleanupRuleDTOV2 mapActiveObjectsToCleanupRule(ScheduledCleanupRuleAo scheduledCleanupRuleAo) {
        // The entity's integer ID becomes the DTO's string id, for example 42 becomes "42", which
        // the service parses back with Integer.parseInt.
        return new CleanupRuleDTOV2(String.valueOf(scheduledCleanupRuleAo.getID()), scheduledCleanupRuleAo
                .getJobRunnerKey(), scheduledCleanupRuleAo.getDisplayName(), scheduledCleanupRuleAo.getDaysInactiveThreshold(), false,
                scheduledCleanupRuleAo.getChangedByUsername(), CleanupMode.parse(scheduledCleanupRuleAo.getCleanupMode())
                .onFailure((t) -> {
                    // Only logged; getOrElse then substitutes CleanupMode.USERS, so an unreadable
                    // stored mode reads back as USERS.
                    log.warn("Failed to parse CleanupMode from {} in cleanup rule with ID {} ", scheduledCleanupRuleAo.getCleanupMode(),
                            scheduledCleanupRuleAo.getID(), t);
                }).getOrElse(CleanupMode.USERS),
                CleanupAction.parse(scheduledCleanupRuleAo.getCleanupAction())
                        .onFailure((t) -> {
                            // Same pattern: an unreadable stored action reads back as
                            // REMOVE_FROM_GROUP.
                            log.warn("Failed to parse CleanupAction from {} in cleanup rule with ID {} ", scheduledCleanupRuleAo.getCleanupAction(),
                                    scheduledCleanupRuleAo.getID(), t);
                        }).getOrElse(CleanupAction.REMOVE_FROM_GROUP),
                ListParseUtils.parseArrayFromCommaSeparated(scheduledCleanupRuleAo.getGroupsToRemove()),
                ListParseUtils.parseArrayFromCommaSeparated(scheduledCleanupRuleAo.getDirectoriesWhitelist()),
                ListParseUtils.parseArrayFromCommaSeparated(scheduledCleanupRuleAo.getGroupsWhitelist()),
                ListParseUtils.parseArrayFromCommaSeparated(scheduledCleanupRuleAo.getUsersWhitelist()),
                jsonWrapper.tryReadJavaObjectFromJson(scheduledCleanupRuleAo.getCronAttributesJson(), CronAttributes.class)
                        .onFailure((t) -> {
                            // Cron JSON that fails to deserialise yields null rather than a
                            // default object, so the DTO may carry no cron attributes.
                            log.warn("Failed to read cron attributes from saved cleanup rule json {}.", scheduledCleanupRuleAo.getCronAttributesJson(), t);
                        }).getOrNull(),
                ListParseUtils.parseArrayFromCommaSeparated(scheduledCleanupRuleAo.getCleanupEligibleGroups()),
                scheduledCleanupRuleAo.getTotalBillableUsers(), scheduledCleanupRuleAo.getMaximumNumberOfUsers(),
                PostCleanupAction.parse(scheduledCleanupRuleAo.getPostCleanupAction())
                        .onFailure((t) -> {
                            // An unreadable stored post-cleanup action reads back as NONE.
                            log.warn("Failed to parse CleanupAction from {} in cleanup rule with ID {} ", scheduledCleanupRuleAo.getPostCleanupAction(),
                                    scheduledCleanupRuleAo.getID(), t);
                        }).getOrElse(PostCleanupAction.NONE),
                scheduledCleanupRuleAo.getTargetDirectoryTemplate(), ListParseUtils.parseArrayFromCommaSeparated(scheduledCleanupRuleAo.getGroupsToAdd()),
                scheduledCleanupRuleAo.getHoursInactiveThreshold());
    }
}
