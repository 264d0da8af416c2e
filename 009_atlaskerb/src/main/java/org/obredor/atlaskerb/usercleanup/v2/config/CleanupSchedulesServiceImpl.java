/*
 * Stores and retrieves scheduled user-cleanup rules in Active Objects and hands them out as
 * CleanupRuleDTOV2. Each public method runs its whole body inside the SAL transaction template.
 * ScheduledCleanupRuleMapper converts in both directions: DTO fields are copied onto an entity,
 * the entity is saved, then it is mapped back so callers get the stored state with its generated
 * ID. Rule ids arrive as strings and are parsed to the integer entity key. Four methods log
 * failures and rethrow them wrapped in RuntimeException; lookup by job runner key and delete let
 * exceptions pass through unwrapped.
 */
package org.obredor.atlaskerb.usercleanup.v2.config;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.google.common.collect.Lists;

import jakarta.inject.Inject;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import net.java.ao.Query;

import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.jobs.JobManager;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.v2.jsoncreatorclasses.CleanupRuleDTOV2;
import org.obredor.atlaskerb.rest.util.NotFoundException;
import org.obredor.atlaskerb.usercleanup.v2.config.model.CleanupSchedulesAoService;
import org.obredor.atlaskerb.usercleanup.v2.config.model.ScheduledCleanupRuleAo;
import org.obredor.atlaskerb.usercleanup.v2.config.model.util.ScheduledCleanupRuleMapper;
import org.obredor.atlaskerb.utils.JsonWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class CleanupSchedulesServiceImpl implements CleanupSchedulesAoService {

    private final ActiveObjects ao;
    private final TransactionTemplate tx;
    private final KerbConfManager kerbConfManager;
    private final JsonWrapper jsonWrapper;
    private final ScheduledCleanupRuleMapper scheduledCleanupRuleMapper;
    private final Logger log = LoggerFactory.getLogger(CleanupSchedulesServiceImpl.class);

    private JobManager jobManager;


    @Inject
    public CleanupSchedulesServiceImpl(@ComponentImport ActiveObjects ao,
                                       @ComponentImport TransactionTemplate transactionTemplate,
                                       KerbConfManager kerbConfManager, JsonWrapper jsonWrapper,
                                       ScheduledCleanupRuleMapper scheduledCleanupRuleMapper) {
        this.ao = ao;
        this.tx = transactionTemplate;
        this.kerbConfManager = kerbConfManager;
        this.jsonWrapper = jsonWrapper;
        this.scheduledCleanupRuleMapper = scheduledCleanupRuleMapper;
    }


    @Override
    public List<CleanupRuleDTOV2> getScheduledCleanupRules() {
        // A failure mapping any one row aborts the whole call, so callers never get a partial
        // list; an empty table gives an empty list.
        return tx.execute(() -> {
            return Arrays.stream(ao.find(ScheduledCleanupRuleAo.class))
                    .map(schedule -> {
                        try {
                            return scheduledCleanupRuleMapper.mapActiveObjectsToCleanupRule(schedule);
                        } catch (Exception e) {
                            log.error("Error while fetching cleanup rules: ", e);
                            throw new RuntimeException(e);
                        }
                    })
                    .collect(Collectors.toList());
        });
    }

    @Override
    public CleanupRuleDTOV2 addScheduledCleanupRule(CleanupRuleDTOV2 cleanupRuleDto) {

        return tx.execute(() -> {
            try {

                // ao.create supplies the new entity with its ID; the mapper then copies the DTO
                // fields onto it, and those values reach the database only on save() below.
                var scheduledCleanupRuleMapperAo = scheduledCleanupRuleMapper.mapCleanupRuleToActiveObjects(
                        cleanupRuleDto, ao.create(ScheduledCleanupRuleAo.class));

                // This runs after mapping so it replaces any job runner key the DTO carried: each
                // added rule gets a key built from a fresh random UUID, which
                // findCleanupRuleByJobRunnerkey can later match.
                scheduledCleanupRuleMapperAo.setJobRunnerKey("no.obredor.usermanagement:" + UUID.randomUUID());



                scheduledCleanupRuleMapperAo.save();

                return scheduledCleanupRuleMapper.mapActiveObjectsToCleanupRule(scheduledCleanupRuleMapperAo);
            } catch (Exception e) {
                log.error("Error while adding cleanup rule: ", e);
                throw new RuntimeException(e);
            }
        });

    }

    @Override
    public CleanupRuleDTOV2 editScheduledCleanupRule(String id, CleanupRuleDTOV2 cleanupRuleDto) {

        return tx.execute(() -> {

            try {

                // A null id is rejected; like any exception in this block, it is logged and
                // rethrown wrapped in a second RuntimeException.
                if (id == null) {
                    throw new RuntimeException("Cleanup rule id is required");
                }
                // A non-numeric id makes parseInt throw and is wrapped the same way; an id with no
                // row returns null instead of throwing, unlike getScheduledCleanupRule.
                var scheduledCleanupRuleAo = ao.get(ScheduledCleanupRuleAo.class, Integer.parseInt(id));
                if (scheduledCleanupRuleAo == null) {
                    return null;
                }

                // The mapper overwrites every mapped column with the DTO's values, so the stored
                // job runner key becomes whatever the DTO carries.
                scheduledCleanupRuleAo = scheduledCleanupRuleMapper.mapCleanupRuleToActiveObjects(cleanupRuleDto, scheduledCleanupRuleAo);

                scheduledCleanupRuleAo.save();
                return scheduledCleanupRuleMapper.mapActiveObjectsToCleanupRule(scheduledCleanupRuleAo);
            } catch (Exception e) {
                log.error("Error while editing cleanup rule: ", e);
                throw new RuntimeException(e);
            }
        });
    }

    @Override
    public CleanupRuleDTOV2 getScheduledCleanupRule(String id) {

        return tx.execute(() -> {
            try {

                var scheduledCleanupRuleAo = ao.get(ScheduledCleanupRuleAo.class, Integer.parseInt(id));
                if (scheduledCleanupRuleAo == null) {
                    // The catch below also catches this NotFoundException, so it reaches the
                    // caller only as the cause of a RuntimeException.
                    throw new NotFoundException("Scheduled cleanup rule not found");
                }
                return scheduledCleanupRuleMapper.mapActiveObjectsToCleanupRule(scheduledCleanupRuleAo);
            }catch (Exception e){
                log.error("Error while fetching cleanup rule: ", e);
                throw new RuntimeException(e);
            }
        });
    }

    @Override
    public CleanupRuleDTOV2 findCleanupRuleByJobRunnerkey(String jobRunnerKey) {
        return tx.execute(() -> {
            // Matches on the column behind the JobRunnerKey accessor; if several rows share the
            // key only the first returned is used, and no match yields null.
            List<ScheduledCleanupRuleAo> scheduledCleanupRuleAo = Lists.newArrayList(
                    ao.find(ScheduledCleanupRuleAo.class, Query.select().where("JOB_RUNNER_KEY = ?",
                            jobRunnerKey)));
            if (scheduledCleanupRuleAo.isEmpty()) {
                return null;
            }
            return scheduledCleanupRuleMapper.mapActiveObjectsToCleanupRule(scheduledCleanupRuleAo.get(0));
        });
    }

    @Override
    public void deleteScheduledCleanupRule(String id) {

        tx.execute(() -> {
            // A missing row throws NotFoundException, which must be unchecked since it escapes the
            // callback, and it propagates without wrapping.
            var scheduledCleanupRuleMapperAo = ao.get(ScheduledCleanupRuleAo.class, Integer.parseInt(id));
            if (scheduledCleanupRuleMapperAo == null) {
                throw new NotFoundException("Scheduled cleanup rule not found");
            }
            ao.delete(scheduledCleanupRuleMapperAo);

            log.info("Deleted cleanup rule with id: " + id);
            // The transaction callback has to return a value, so null stands for no result.
            return null;
        });
    }


}
