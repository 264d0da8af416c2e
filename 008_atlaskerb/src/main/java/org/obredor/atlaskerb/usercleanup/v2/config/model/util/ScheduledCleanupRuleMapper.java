/*
 * Converts cleanup rules in both directions between the REST-facing CleanupRuleDTOV2 and the
 * stored ScheduledCleanupRuleAo. On the way in, lists are flattened into comma-separated strings,
 * enums into their toString text and cron attributes into JSON through the injected JsonWrapper;
 * the way out parses each of these back. Serialization and parse failures are logged as warnings
 * instead of thrown, so one bad field does not abort the mapping.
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

    /**
     * Used by both directions, to write cron attributes as JSON when saving and to read them back
     * when loading.
     */
    private final JsonWrapper jsonWrapper;
    private final Logger log = LoggerFactory.getLogger(ScheduledCleanupRuleMapper.class);

    @Inject
    public ScheduledCleanupRuleMapper(JsonWrapper jsonWrapper) {
        this.jsonWrapper = jsonWrapper;
    }

    /**
     * Copies the DTO fields onto the entity passed in and returns that same instance, so it works
     * for a new entity or an existing one. The entity's ID is never set here, and the method only
     * sets fields without saving anything.
     */
    public ScheduledCleanupRuleAo mapCleanupRuleToActiveObjects(@NonNull CleanupRuleDTOV2 jsonDtoCleanupRule, @NonNull ScheduledCleanupRuleAo scheduledCleanupRuleAo) {
        scheduledCleanupRuleAo.setChangedByUsername(jsonDtoCleanupRule.getChangedByUsername());
        scheduledCleanupRuleAo.setDisplayName(jsonDtoCleanupRule.getDisplayName());
        scheduledCleanupRuleAo.setDaysInactiveThreshold(jsonDtoCleanupRule.getDaysInactiveThreshold());
        // Each list is stored as one comma-separated string through ListParseUtils and split again
        // by parseArrayFromCommaSeparated when loading, so the two utilities must stay symmetric.
        scheduledCleanupRuleAo.setDirectoriesWhitelist(ListParseUtils.arrayToCommaSeparatedString(jsonDtoCleanupRule.getDirectoriesWhitelist()));
        scheduledCleanupRuleAo.setGroupsWhitelist(ListParseUtils.arrayToCommaSeparatedString(jsonDtoCleanupRule.getGroupsWhitelist()));
        scheduledCleanupRuleAo.setUsersWhitelist(ListParseUtils.arrayToCommaSeparatedString(jsonDtoCleanupRule.getUsersWhitelist()));
        // If serialization fails, only a warning is logged and setCronAttributesJson is skipped,
        // so the entity keeps whatever cron JSON it already held.
        jsonWrapper.tryBuildJsonString(jsonDtoCleanupRule.getCronAttributes())
                .onSuccess(scheduledCleanupRuleAo::setCronAttributesJson)
                .onFailure(t -> log.warn("Failed to parse cronattributes {} for cleanup rule with ID {}", jsonDtoCleanupRule.getCronAttributes(), scheduledCleanupRuleAo.getID(), t));
        // Enums are stored as their toString text and parsed back when loading; the DTO must carry
        // non-null values here because toString is called on them directly.
        scheduledCleanupRuleAo.setCleanupMode(jsonDtoCleanupRule.getCleanupMode().toString());
        scheduledCleanupRuleAo.setCleanupAction(jsonDtoCleanupRule.getCleanupAction().toString());
        scheduledCleanupRuleAo.setGroupsToRemove(ListParseUtils.arrayToCommaSeparatedString(jsonDtoCleanupRule.getGroupsToRemove()));
        scheduledCleanupRuleAo.setCleanupEligibleGroups(ListParseUtils.arrayToCommaSeparatedString(jsonDtoCleanupRule.getCleanupEligibleGroups()));
        scheduledCleanupRuleAo.setTotalBillableUsers(jsonDtoCleanupRule.getTotalBillableUsers());
        scheduledCleanupRuleAo.setMaximumNumberOfUsers(jsonDtoCleanupRule.getMaximumNumberOfUsers());
        scheduledCleanupRuleAo.setJobRunnerKey(jsonDtoCleanupRule.getJobRunnerKey());
        // Read back with PostCleanupAction.parse, which falls back to NONE when the stored text
        // cannot be parsed.
        scheduledCleanupRuleAo.setPostCleanupAction(jsonDtoCleanupRule.getPostCleanupAction().toString());
        scheduledCleanupRuleAo.setTargetDirectoryTemplate(jsonDtoCleanupRule.getTargetDirectoryTemplate());
        scheduledCleanupRuleAo.setGroupsToAdd(ListParseUtils.arrayToCommaSeparatedString(jsonDtoCleanupRule.getGroupsToAdd()));

        return scheduledCleanupRuleAo;

    }

    /**
     * Builds a new DTO from a stored entity: the numeric ID becomes a string and comma-separated
     * fields become arrays. Each enum is parsed with a logged fallback, giving USERS for
     * CleanupMode, REMOVE_FROM_GROUP for CleanupAction and NONE for PostCleanupAction. Unreadable
     * cron JSON produces null cron attributes instead of an exception.
     */
    public CleanupRuleDTOV2 mapActiveObjectsToCleanupRule(ScheduledCleanupRuleAo scheduledCleanupRuleAo) {
        // The arguments are positional, so their order must match the CleanupRuleDTOV2 constructor
        // exactly.
        return new CleanupRuleDTOV2(
                String.valueOf(scheduledCleanupRuleAo.getID()),
                scheduledCleanupRuleAo.getJobRunnerKey(),
                scheduledCleanupRuleAo.getDisplayName(),
                scheduledCleanupRuleAo.getDaysInactiveThreshold(),
                false,
                scheduledCleanupRuleAo.getChangedByUsername(),
                CleanupMode.parse(scheduledCleanupRuleAo.getCleanupMode())
                        .onFailure(t -> log.warn("Failed to parse CleanupMode from {} in cleanup rule with ID {} ", scheduledCleanupRuleAo.getCleanupMode(), scheduledCleanupRuleAo.getID(), t))
                        .getOrElse(CleanupMode.USERS),
                CleanupAction.parse(scheduledCleanupRuleAo.getCleanupAction())
                        .onFailure(t -> log.warn("Failed to parse CleanupAction from {} in cleanup rule with ID {} ", scheduledCleanupRuleAo.getCleanupAction(), scheduledCleanupRuleAo.getID(), t))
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
                ListParseUtils.parseArrayFromCommaSeparated(scheduledCleanupRuleAo.getGroupsToAdd())
        );
    }
}
