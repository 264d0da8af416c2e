/*
 * Keeps the app's cleanup jobs in the Atlassian scheduler in step with the app lifecycle. When SAL
 * reports a start, initializeJobs first unschedules jobs and runners left under the legacy
 * "no.obredor.usermanagement" runner-key prefix, then schedules the enabled V2 cleanup rules read
 * from CleanupSchedulesAoService. Scheduling goes through scheduleJob, which registers the runner,
 * schedules a cluster-wide job with a generated id, and records the id and key in three in-memory
 * collections. destroyJobsWithRunnerKey and destroy unschedule only what those collections record,
 * and destroy also repeats the legacy removal; onStop calls destroy.
 */
package org.obredor.atlaskerb.jobs;

import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.RunMode;
import com.atlassian.scheduler.config.Schedule;
import com.atlassian.scheduler.status.JobDetails;

import jakarta.inject.Inject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import obredor.shaded.com.fasterxml.jackson.databind.ObjectReader;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.utils.CleanupMode;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.v1.jsoncreatorclasses.CleanupRuleDTOV1;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.v2.jsoncreatorclasses.CleanupRuleDTOV2;
import org.obredor.atlaskerb.usercleanup.v2.config.model.CleanupSchedulesAoService;
import org.obredor.atlaskerb.utils.JsonWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Exported as a service so other bundle components can obtain this instance; LifecycleAware makes
 * SAL call onStart and onStop.
 */
@ExportAsService
@Component // Indicate that the class should be picked up by the Spring Annotation Scanner
public class JobManager implements LifecycleAware {

    private final SchedulerService schedulerService;
    private final UserCleanupJobRunner userCleanupJobRunner;
    private final UserCleanupJobRunnerV2 userCleanupJobRunnerV2;
    private final JsmCleanupJobRunner jsmCleanupJobRunner;
    private final JsmCleanupJobRunnerV2 jsmCleanupJobRunnerV2;
    /**
     * Every job id produced by scheduleJob, in scheduling order; destroy unschedules them all.
     */
    private final List<JobId> scheduledJobIds = new CopyOnWriteArrayList<>();
    /**
     * Runner keys registered through scheduleJob; a key scheduled twice is added twice, because
     * the list accepts duplicates.
     */
    private final List<JobRunnerKey> registeredJobRunnerKeys = new CopyOnWriteArrayList<>();
    /**
     * Job ids grouped by runner key, so destroyJobsWithRunnerKey can remove the jobs of one key
     * without touching the others; a key maps to several ids when it was scheduled more than once.
     */
    private final Map<JobRunnerKey, List<JobId>> jobIdsPerRunnerKey = new HashMap<>();
    private final KerbConfManager kerbConfManager;
    private final Logger log = LoggerFactory.getLogger(JobManager.class);
    private final JsonWrapper jsonWrapper;
    private final CleanupSchedulesAoService cleanupSchedulesAoService;

    @Inject
    public JobManager(UserCleanupJobRunner userCleanupJobRunner, UserCleanupJobRunnerV2 userCleanupJobRunnerV2, JsmCleanupJobRunner jsmCleanupJobRunner, JsmCleanupJobRunnerV2 jsmCleanupJobRunnerV2, KerbConfManager kerbConfManager, JsonWrapper jsonWrapper, CleanupSchedulesAoService cleanupSchedulesAoService) {
        // The scheduler is looked up through SAL's ComponentLocator here, while the other
        // collaborators arrive as injected constructor arguments.
        this.schedulerService = (SchedulerService) ComponentLocator.getComponent(SchedulerService.class);
        this.userCleanupJobRunner = userCleanupJobRunner;
        this.userCleanupJobRunnerV2 = userCleanupJobRunnerV2;
        this.jsmCleanupJobRunner = jsmCleanupJobRunner;
        this.jsmCleanupJobRunnerV2 = jsmCleanupJobRunnerV2;
        this.kerbConfManager = kerbConfManager;
        this.jsonWrapper = jsonWrapper;
        this.cleanupSchedulesAoService = cleanupSchedulesAoService;
    }

    @Override
    public void onStart() {
        log.info("Plugin started. Reinitializing background tasks.");
        // Runs on each start, so jobs are rebuilt from the stored rules; the in-memory collections
        // start empty on a fresh instance.
        initializeJobs();
    }

    @Override
    public void onStop() {
        log.info("Plugin stopped. Destroying background tasks.");
        destroy();
    }

    //This should take away old scheduled tasks from earlier installations, whose job runner keys start with the old package prefix.
    public void removeExistingUserCleanupJobs() {
        // Only runner keys with the legacy prefix are touched. Keys built here from class names
        // start with "class org.obredor.atlaskerb", so they never match.
        Set<JobRunnerKey> filteredJobRunnerKeys = schedulerService.getJobRunnerKeysForAllScheduledJobs().stream()
                .filter(key -> key.toString().startsWith("no.obredor.usermanagement"))
                .collect(Collectors.toSet());
        filteredJobRunnerKeys.forEach(key -> {
            // Jobs are fetched per key, and then each one's details are read again by id before
            // the prefix is rechecked.
            List<JobDetails> allJobs = schedulerService.getJobsByJobRunnerKey(key);
            //Only interested in the JobId part of the result. The results also contain the JobRunnerKey.
            for (JobDetails jobId : allJobs) {
                JobDetails jobDetails = schedulerService.getJobDetails(jobId.getJobId());
                // The prefix is checked on the freshly read details, so a job whose runner key no
                // longer matches stays scheduled.
                if (jobDetails.getJobRunnerKey().toString().startsWith("no.obredor.usermanagement")) {
                    log.info("Found existing job, unscheduling: " + jobDetails.getJobId());
                    schedulerService.unscheduleJob(jobDetails.getJobId());
                }
            }
            //Finally after scheduled jobs have been removed we can also remove the "empty" jobRunner
            schedulerService.unregisterJobRunner(key);
        });
        // Check if all jobRunnerKeys have been removed or not
        schedulerService.getJobRunnerKeysForAllScheduledJobs().stream()
                .filter(key -> key.toString().startsWith("no.obredor.usermanagement"))
                .forEach(jobRunnerKey -> log.warn("JobRunner was not removed: " + jobRunnerKey));
    }

    public void initializeJobs() {
        kerbConfManager.getApplicationProperties().getPlatformId();

        // Legacy removal runs before the V2 scheduling, so old keys are cleared before new jobs
        // are added.
        removeExistingUserCleanupJobs();

        conditionallyScheduleCleanupsOnStartupV2();
    }

    /**
     * Schedules the V1 user cleanup only when the caller passes
     * UserCleanupJobRunner.JOB_RUNNER_KEY; any other key returns without scheduling or logging.
     */
    public void scheduleUserCleanupJobV1(String cron, JobRunnerKey runnerKey) {
        Schedule schedule = Schedule.forCronExpression(cron);
        if (runnerKey.equals(UserCleanupJobRunner.JOB_RUNNER_KEY)) {
            scheduleJob(UserCleanupJobRunner.JOB_RUNNER_KEY, schedule, userCleanupJobRunner, null);
        }
    }

    /**
     * Same guard for the JSM runner: only JsmCleanupJobRunner.JOB_RUNNER_KEY leads to a schedule,
     * and the job gets null as its parameter map.
     */
    public void scheduleJsmCleanupJobV1(String cron, JobRunnerKey runnerKey) {
        Schedule schedule = Schedule.forCronExpression(cron);
        if (runnerKey.equals(JsmCleanupJobRunner.JOB_RUNNER_KEY)) {
            scheduleJob(JsmCleanupJobRunner.JOB_RUNNER_KEY, schedule, jsmCleanupJobRunner, null);
        }
    }

    /**
     * Reads the V1 rule JSON stored for the mode and schedules it only when the rule has cron
     * attributes, scheduling is enabled and a cron schedule is set. No stored JSON means nothing
     * happens and nothing is logged, while a parse or scheduling exception is logged as a warning.
     */
    private void conditionallyScheduleCleanupV1(CleanupMode cleanupMode) {
        String cleanupRuleJson = kerbConfManager.getCleanupRuleJSONString(cleanupMode);
        JobRunnerKey runnerKey = getRunnerKey(cleanupMode);
        if (cleanupRuleJson != null) {
            ObjectReader om = jsonWrapper.objectReader();
            try {
                CleanupRuleDTOV1 cleanupRule = om.readValue(cleanupRuleJson, CleanupRuleDTOV1.class);
                if (cleanupRule != null && cleanupRule.getCronAttributes() != null) {
                    if (cleanupRule.getCronAttributes().getScheduleEnabled() && cleanupRule.getCronAttributes().getCronSchedule() != null) {
                        String cron = cleanupRule.getCronAttributes().getCronSpringSchedule();
                        // Any mode other than USERS takes the JSM branch, and getRunnerKey maps
                        // any mode other than JSM to the user key. So a mode that is neither would
                        // reach scheduleJsmCleanupJobV1 with the user key, and nothing would be
                        // scheduled.
                        if (cleanupMode.equals(CleanupMode.USERS)) {
                            scheduleUserCleanupJobV1(cron, runnerKey);
                        } else {
                            scheduleJsmCleanupJobV1(cron, runnerKey);
                        }
                    }
                } else {
                    log.warn("Failed to restart user cleanup job after app restart. CronAttributes was missing in cleanup rule: " + cleanupRuleJson);
                }
            } catch (Exception e) {
                log.warn("Failed to restart user cleanup job after app restart", e);
            }
        }
    }

    // This is used in conditionallyScheduleCleanupV1
    private JobRunnerKey getRunnerKey(CleanupMode cleanupMode) {
        // JSM maps to the V1 JSM key; every other mode falls back to the V1 user key.
        if (cleanupMode.equals(CleanupMode.JSM)) {
            return JsmCleanupJobRunner.JOB_RUNNER_KEY;
        } else {
            return UserCleanupJobRunner.JOB_RUNNER_KEY;
        }
    }

    /**
     * Rules without cron attributes, with scheduling disabled, or with no cron schedule are
     * skipped. Each rule is scheduled under the runner key stored with it, so several rules can be
     * active at once. The display name is passed as a job parameter. An exception for one rule is
     * logged, and the remaining rules are still scheduled.
     */
    private void conditionallyScheduleCleanupsOnStartupV2() {
        try {
            // If loading the rule list throws, the outer catch logs it and no rule is scheduled.
            List<CleanupRuleDTOV2> cleanupRules = cleanupSchedulesAoService.getScheduledCleanupRules();
            for (CleanupRuleDTOV2 cleanupRule : cleanupRules) {
              try {
                if (cleanupRule.getCronAttributes() == null || !cleanupRule.getCronAttributes().getScheduleEnabled() || cleanupRule.getCronAttributes().getCronSchedule() == null) {
                    continue;
                }
                Map<String, Serializable> params = new HashMap<>();
                params.put("displayName", cleanupRule.getDisplayName());
                // The rule is tested on getCronSchedule but scheduled with getCronSpringSchedule,
                // so the string handed to the scheduler is the Spring form.
                String cron = cleanupRule.getCronAttributes().getCronSpringSchedule();
                if (cleanupRule.getCleanupMode().equals(CleanupMode.JSM)) {
                    //JSM cleanups are only scheduled on Jira
                    String platformId = kerbConfManager.getApplicationProperties().getPlatformId();
                    // The platform id is looked up for each JSM rule; on any platform other than
                    // "jira", a JSM rule is skipped without a log entry.
                    if (platformId.equals("jira")) {
                        // JobRunnerKey.of wraps the key string stored with the rule, so each rule
                        // gets its own runner registration pointing at the shared V2 runner bean.
                        scheduleCleanupJobV2(cleanupRule.getCleanupMode(), cron, JobRunnerKey.of(cleanupRule.getJobRunnerKey()), params);
                    }
                } else {
                    scheduleCleanupJobV2(cleanupRule.getCleanupMode(), cron, JobRunnerKey.of(cleanupRule.getJobRunnerKey()), params);
                }
              } catch (Exception e) {
                log.warn("Failed to restart user cleanup job after app restart", e);
              }
            }
        } catch (Exception e) {
            log.warn("Failed to restart user cleanup job after app restart", e);
        }
    }

    /**
     * Uses the V1 runners under a caller-chosen runner key with an empty parameter map; JSM goes
     * to the JSM runner and every other mode to the user runner.
     */
    public void scheduleCleanupJob(CleanupMode cleanupMode, String cron, JobRunnerKey runnerKey) {
        Schedule schedule = Schedule.forCronExpression(cron);
        Map<String, Serializable> params = new HashMap<>();
        if (cleanupMode == CleanupMode.JSM) {
            scheduleJob(runnerKey, schedule, jsmCleanupJobRunner, params);
        } else {
            scheduleJob(runnerKey, schedule, userCleanupJobRunner, params);
        }
    }

    /**
     * V2 counterpart: the caller's parameters, such as the displayName set at startup, travel with
     * the job, and the V2 runners read the runner key back from the job config.
     */
    public void scheduleCleanupJobV2(CleanupMode cleanupMode, String cron, JobRunnerKey runnerKey, Map<String, Serializable> params) {
        Schedule schedule = Schedule.forCronExpression(cron);
        if (cleanupMode == CleanupMode.JSM) {
            scheduleJob(runnerKey, schedule, jsmCleanupJobRunnerV2, params);
        } else {
            scheduleJob(runnerKey, schedule, userCleanupJobRunnerV2, params);
        }
    }

    /**
     * Does nothing unless this instance registered the key or holds job ids for it, so keys from
     * other installations are untouched. All recorded jobs for the key are unscheduled before the
     * runner is unregistered, and then both local records for the key are dropped.
     */
    public void destroyJobsWithRunnerKey(JobRunnerKey runnerKey) {
        if (registeredJobRunnerKeys.contains(runnerKey) || jobIdsPerRunnerKey.containsKey(runnerKey)) {
            if (jobIdsPerRunnerKey.containsKey(runnerKey)) {
                for (JobId scheduledJobId : jobIdsPerRunnerKey.get(runnerKey)) {
                    schedulerService.unscheduleJob(scheduledJobId);
                }
            }
            schedulerService.unregisterJobRunner(runnerKey);
            jobIdsPerRunnerKey.remove(runnerKey);
            registeredJobRunnerKeys.remove(runnerKey);
        }
    }

    private void scheduleJob(JobRunnerKey jobRunnerKey, Schedule schedule, JobRunner runner, Map<String, @Nullable Serializable> params) {
        JobConfig jobConfig = JobConfig.forJobRunnerKey(jobRunnerKey)
                .withSchedule(schedule)
                .withRunMode(RunMode.RUN_ONCE_PER_CLUSTER)
                .withParameters(params);
        schedulerService.registerJobRunner(jobRunnerKey, runner);
        // The key is recorded even if scheduling then fails, so destroy still unregisters it.
        registeredJobRunnerKeys.add(jobRunnerKey);
        try {
            // The scheduler generates the id, so one runner key can carry several jobs; each id is
            // filed under its key and also in the flat list.
            JobId jobId = schedulerService.scheduleJobWithGeneratedId(jobConfig);
            if (jobIdsPerRunnerKey.containsKey(jobRunnerKey)) {
                jobIdsPerRunnerKey.get(jobRunnerKey).add(jobId);
            } else {
                List<JobId> newList = new ArrayList<>();
                newList.add(jobId);
                jobIdsPerRunnerKey.put(jobRunnerKey, newList);
            }
            scheduledJobIds.add(jobId);
        } catch (SchedulerServiceException e) {
            // A scheduler failure is rethrown unchecked; during startup, the per-rule catch in
            // conditionallyScheduleCleanupsOnStartupV2 logs it and moves on to the next rule.
            throw new RuntimeException(e);
        }

    }

    /**
     * Unschedules every job this instance scheduled, then unregisters each recorded runner key and
     * drops its records.
     */
    public void destroy() {
        //Loop through all job ids (scheduled) and unschedule them
        for (JobId scheduledJobId : scheduledJobIds) {
            schedulerService.unscheduleJob(scheduledJobId);
        }
        //Loop through all registered job runner keys and unregister them
        for (JobRunnerKey registeredJobRunnerKey : registeredJobRunnerKeys) {
            // Removing from registeredJobRunnerKeys inside this loop works because a
            // CopyOnWriteArrayList iterator walks a snapshot taken when the loop started.
            schedulerService.unregisterJobRunner(registeredJobRunnerKey);
            jobIdsPerRunnerKey.remove(registeredJobRunnerKey);
            registeredJobRunnerKeys.remove(registeredJobRunnerKey);
        }
        //Also remove jobs left over from earlier installations; initializeJobs does the same before scheduling.
        removeExistingUserCleanupJobs();
    }
}
