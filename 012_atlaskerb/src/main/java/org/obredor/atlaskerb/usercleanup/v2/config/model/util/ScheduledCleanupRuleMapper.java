/*
 * Copies a cleanup rule between its REST DTO and its ActiveObjects entity, in both directions.
 * String arrays are stored as comma-separated strings, the three enums as their toString output,
 * and cron attributes as JSON. Reading back, a value that fails to parse is logged and replaced:
 * cleanup mode by USERS, cleanup action by REMOVE_FROM_GROUP and post-cleanup action by NONE. Cron
 * JSON that cannot be read becomes null. Writing an enum with toString and reading it with parse
 * only round-trips while those two forms agree.
 */
package org.obredor.atlaskerb.usercleanup.v2.config.model.util;

import javax.inject.Inject;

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
    public ScheduledCleanupRuleMapper(JsonWrapper jsonWrapper) {
        this.jsonWrapper = jsonWrapper;
    }

    /**
     * Mutates the given entity in place and returns that same instance; no save call is made here,
     * and the entity ID is never set from the DTO.
     */
    public ScheduledCleanupRuleAo mapCleanupRuleToActiveObjects(
        @NonNull CleanupRuleDTOV2 jsonDtoCleanupRule,
        @NonNull ScheduledCleanupRuleAo scheduledCleanupRuleAo) {
        scheduledCleanupRuleAo.setChangedByUsername(jsonDtoCleanupRule.getChangedByUsername());
        scheduledCleanupRuleAo.setDisplayName(jsonDtoCleanupRule.getDisplayName());
        scheduledCleanupRuleAo.setDaysInactiveThreshold(jsonDtoCleanupRule.getDaysInactiveThreshold());
        scheduledCleanupRuleAo.setHoursInactiveThreshold(jsonDtoCleanupRule.getHoursInactiveThreshold());
        // Each array becomes one comma-separated string via ListParseUtils, and
        // parseArrayFromCommaSeparated reverses it when reading, so a value containing a comma
        // would not round-trip as a single element.
        scheduledCleanupRuleAo.setDirectoriesWhitelist(ListParseUtils.arrayToCommaSeparatedString(jsonDtoCleanupRule.getDirectoriesWhitelist()));
        scheduledCleanupRuleAo.setGroupsWhitelist(ListParseUtils.arrayToCommaSeparatedString(jsonDtoCleanupRule.getGroupsWhitelist()));
        scheduledCleanupRuleAo.setUsersWhitelist(ListParseUtils.arrayToCommaSeparatedString(jsonDtoCleanupRule.getUsersWhitelist()));
        // If the cron attributes cannot be serialized, only a warning is logged and the entity
        // keeps whatever cron JSON it held before.
        jsonWrapper.tryBuildJsonString(jsonDtoCleanupRule.getCronAttributes())
                .onSuccess(scheduledCleanupRuleAo::setCronAttributesJson)
                .onFailure(t -> log.warn("Failed to parse cronattributes {} for cleanup rule with ID {}", jsonDtoCleanupRule.getCronAttributes(), scheduledCleanupRuleAo.getID(), t));
        // Stored as toString output; mapActiveObjectsToCleanupRule reads it back with
        // CleanupMode.parse.
        scheduledCleanupRuleAo.setCleanupMode(jsonDtoCleanupRule.getCleanupMode().toString());
        scheduledCleanupRuleAo.setCleanupAction(jsonDtoCleanupRule.getCleanupAction().toString());
        scheduledCleanupRuleAo.setGroupsToRemove(ListParseUtils.arrayToCommaSeparatedString(jsonDtoCleanupRule.getGroupsToRemove()));
        scheduledCleanupRuleAo.setCleanupEligibleGroups(ListParseUtils.arrayToCommaSeparatedString(jsonDtoCleanupRule.getCleanupEligibleGroups()));
        scheduledCleanupRuleAo.setTotalBillableUsers(jsonDtoCleanupRule.getTotalBillableUsers());
        scheduledCleanupRuleAo.setMaximumNumberOfUsers(jsonDtoCleanupRule.getMaximumNumberOfUsers());
        scheduledCleanupRuleAo.setJobRunnerKey(jsonDtoCleanupRule.getJobRunnerKey());
        scheduledCleanupRuleAo.setPostCleanupAction(jsonDtoCleanupRule.getPostCleanupAction().toString());
        scheduledCleanupRuleAo.setTargetDirectoryTemplate(jsonDtoCleanupRule.getTargetDirectoryTemplate());
        scheduledCleanupRuleAo.setGroupsToAdd(ListParseUtils.arrayToCommaSeparatedString(jsonDtoCleanupRule.getGroupsToAdd()));
        return scheduledCleanupRuleAo;
    }

    public CleanupRuleDTOV2 mapActiveObjectsToCleanupRule(ScheduledCleanupRuleAo scheduledCleanupRuleAo) {
        // The numeric entity ID becomes the DTO's string id, e.g. 42 becomes "42". The fifth
        // argument is always the literal false and is not read from the entity. Arguments follow
        // the DTO constructor's order, which differs from the order of the setters above.
        return new CleanupRuleDTOV2(String.valueOf(scheduledCleanupRuleAo.getID()),
                scheduledCleanupRuleAo.getJobRunnerKey(),
                scheduledCleanupRuleAo.getDisplayName(),
                scheduledCleanupRuleAo.getDaysInactiveThreshold(),
                false,
                scheduledCleanupRuleAo.getChangedByUsername(),
                CleanupMode.parse(scheduledCleanupRuleAo.getCleanupMode())
                        .onFailure(t -> log.warn("Failed to parse CleanupMode from {} in cleanup rule with ID {} ", scheduledCleanupRuleAo.getCleanupMode(), scheduledCleanupRuleAo.getID(), t))
                        .getOrElse(                                    CleanupMode.USERS ),
                CleanupAction.parse(scheduledCleanupRuleAo.getCleanupAction())
                        .onFailure(t -> log.warn("Failed to parse CleanupAction from {} in cleanup rule with ID {} ", scheduledCleanupRuleAo.getCleanupAction(),scheduledCleanupRuleAo.getID(), t))
                        .getOrElse(CleanupAction.REMOVE_FROM_GROUP),
                ListParseUtils.parseArrayFromCommaSeparated(scheduledCleanupRuleAo.getGroupsToRemove()),
                ListParseUtils.parseArrayFromCommaSeparated(scheduledCleanupRuleAo.getDirectoriesWhitelist()),
                ListParseUtils.parseArrayFromCommaSeparated(scheduledCleanupRuleAo.getGroupsWhitelist()),
                ListParseUtils.parseArrayFromCommaSeparated(scheduledCleanupRuleAo.getUsersWhitelist()),
                jsonWrapper.tryReadJavaObjectFromJson(scheduledCleanupRuleAo.getCronAttributesJson(), CronAttributes.class)
                        .onFailure(t -> log.warn("Failed to read cron attributes from saved cleanup rule json {}.", scheduledCleanupRuleAo.getCronAttributesJson(), t))
                        .getOrNull(),
                ListParseUtils.parseArrayFromCommaSeparated(scheduledCleanupRuleAo.getCleanupEligibleGroups()),
                scheduledCleanupRuleAo.getTotalBillableUsers(),
                scheduledCleanupRuleAo.getMaximumNumberOfUsers(),
                PostCleanupAction.parse(scheduledCleanupRuleAo.getPostCleanupAction())
                        .onFailure(t -> log.warn("Failed to parse CleanupAction from {} in cleanup rule with ID {} ", scheduledCleanupRuleAo.getPostCleanupAction(), scheduledCleanupRuleAo.getID(), t))
                        .getOrElse(PostCleanupAction.NONE),
                scheduledCleanupRuleAo.getTargetDirectoryTemplate(),
                ListParseUtils.parseArrayFromCommaSeparated(scheduledCleanupRuleAo.getGroupsToAdd()),
                scheduledCleanupRuleAo.getHoursInactiveThreshold()
                );
    }
}
