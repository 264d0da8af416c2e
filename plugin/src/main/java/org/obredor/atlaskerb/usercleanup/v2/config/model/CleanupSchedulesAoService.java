/*
 * Contract for persisting scheduled cleanup rules: list, fetch, add, edit, delete and look up by
 * job runner key, with rules exchanged as CleanupRuleDTOV2 and ids passed as strings. Marked as
 * Active Objects @Transactional.
 */
package org.obredor.atlaskerb.usercleanup.v2.config.model;

import com.atlassian.activeobjects.tx.Transactional;

import java.util.List;

import org.obredor.atlaskerb.rest.resource.api.usercleanup.v2.jsoncreatorclasses.CleanupRuleDTOV2;

@Transactional
public interface CleanupSchedulesAoService {

    List<CleanupRuleDTOV2> getScheduledCleanupRules();

    CleanupRuleDTOV2 getScheduledCleanupRule(String id);

    void deleteScheduledCleanupRule(String id);

    CleanupRuleDTOV2 addScheduledCleanupRule(CleanupRuleDTOV2 cleanupRuleDto);

    CleanupRuleDTOV2 editScheduledCleanupRule(String id, CleanupRuleDTOV2 cleanupRuleDto);

    CleanupRuleDTOV2 findCleanupRuleByJobRunnerkey(String jobRunnerKey);
}
