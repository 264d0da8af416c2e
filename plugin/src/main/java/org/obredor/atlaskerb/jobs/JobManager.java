/*
 * Registers and schedules the plugin's background jobs with the host scheduler once Spring has
 * built the bean, and removes them again when the bean is destroyed. afterPropertiesSet calls a
 * series of schedule methods. Each one builds a Schedule and passes it to scheduleJob, which
 * registers the runner, asks the scheduler for a generated job id and records the key and id in
 * three shared collections. destroyJobsWithRunnerKey and destroy read those collections to
 * unschedule ids and unregister runners, so they only reach jobs that went through scheduleJob.
 * Cleanup jobs are scheduled only when a stored cleanup rule enables a cron schedule.
 */
package org.obredor.atlaskerb.jobs;

import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.RunMode;
import com.atlassian.scheduler.config.Schedule;

import jakarta.inject.Inject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import obredor.shaded.com.fasterxml.jackson.databind.ObjectReader;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.jsoncreatorclasses.CleanupRule;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.utils.CleanupMode;
import org.obredor.atlaskerb.utils.JsonWrapper;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

@Component
public class JobManager implements InitializingBean, DisposableBean {

    /**
     * Obtained through ComponentLocator in the constructor, unlike the runners, which are
     * injected.
     */
    private final SchedulerService schedulerService;
    private final ApiServerConfigJobRunner apiServerConfigJobRunner;

    private final AvatarFetchJobRunner avatarFetchJobRunner;

    private final UpdateCertMetadataJobRunner updateCertMetadataJobRunner;

    private final UserCleanupJobRunner userCleanupJobRunner;

    private final JsmCleanupJobRunner jsmCleanupJobRunner;

    private final ScimCacheJobRunner scimCacheJobRunner;

    private final KerberosUserLookupFromFileRunner kerberosUserLookupFromFileRunner;

    private final IdpUserLookupFromFileRunner idpUserLookupFromFileRunner;

    /**
     * Flat list of every job id scheduleJob has created; destroy unschedules all of them from
     * here.
     */
    private final List<JobId> scheduledJobIds = new CopyOnWriteArrayList();
    /**
     * Runner keys registered through scheduleJob. A key is appended on every call, so scheduling
     * twice under one key lists it twice. Copy-on-write iteration runs over a snapshot, which lets
     * destroy remove keys inside its loop without a ConcurrentModificationException.
     */
    private final List<JobRunnerKey> registeredJobRunnerKeys = new CopyOnWriteArrayList();
    /**
     * Job ids grouped by runner key, so destroyJobsWithRunnerKey can unschedule one runner's jobs
     * alone; each list grows by one id per scheduleJob call for that key.
     */
    private final Map<JobRunnerKey, List<JobId>> jobIdsPerRunnerKey = new HashMap<>();
    KerbConfManager kerbConfManager;
    private final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(JobManager.class);
    private final JsonWrapper jsonWrapper;

    private final DebugInfoWriterRunner debugInfoWriterRunner;

    @Inject
    public JobManager(ApiServerConfigJobRunner apiServerConfigJobRunner,
                      AvatarFetchJobRunner avatarFetchJobRunner,
                      UpdateCertMetadataJobRunner updateCertMetadataJobRunner,
                      UserCleanupJobRunner userCleanupJobRunner,
                      JsmCleanupJobRunner jsmCleanupJobRunner,
                      ScimCacheJobRunner scimCacheJobRunner,
                      KerberosUserLookupFromFileRunner kerberosUserLookupFromFileRunner,
                      IdpUserLookupFromFileRunner idpUserLookupFromFileRunner,
                      DebugInfoWriterRunner debugInfoWriterRunner,
                      KerbConfManager kerbConfManager,
                      JsonWrapper jsonWrapper) {
        this.schedulerService = ComponentLocator.getComponent(SchedulerService.class);
        this.apiServerConfigJobRunner = apiServerConfigJobRunner;
        this.avatarFetchJobRunner = avatarFetchJobRunner;
        this.updateCertMetadataJobRunner = updateCertMetadataJobRunner;
        this.userCleanupJobRunner = userCleanupJobRunner;
        this.jsmCleanupJobRunner = jsmCleanupJobRunner;
        this.scimCacheJobRunner = scimCacheJobRunner;
        this.kerberosUserLookupFromFileRunner = kerberosUserLookupFromFileRunner;
        this.idpUserLookupFromFileRunner = idpUserLookupFromFileRunner;
        this.debugInfoWriterRunner = debugInfoWriterRunner;
        this.kerbConfManager = kerbConfManager;
        this.jsonWrapper = jsonWrapper;
    }

    @Override
    public void afterPropertiesSet() {
        // Read before scheduling because the platform id decides whether the Jira-only jobs below
        // are added.
        String platform = this.kerbConfManager.getApplicationProperties().getPlatformId();

        // Each call registers a runner and schedules one job straight away. A
        // SchedulerServiceException in any of these is rethrown by scheduleJob as a
        // RuntimeException and stops the calls after it.
        scheduleApiServerConfigJob();
        scheduleReadKerberosUserLookupFromFile();
        scheduleReadIdpUserLookupFromFile();

        scheduleDebugInfoWriteFile();
        scheduleSamlCertMetadataJob();

        scheduleScimCacheJob();

        // Avatar fetching and JSM cleanup are scheduled only when the platform id is exactly
        // "jira"; user cleanup follows on every platform.
        if (platform.equals("jira")) {
            scheduleAvatarFetchJob();
            conditionallyScheduleCleanup(CleanupMode.JSM);
        }

        conditionallyScheduleCleanup(CleanupMode.USERS);
    }

    /**
     * JSM maps to the JSM runner key; every other mode, USERS included, falls back to the user
     * cleanup key.
     */
    private JobRunnerKey getRunnerKey(CleanupMode cleanupMode) {
        if (cleanupMode.equals(CleanupMode.JSM)) {
            return JsmCleanupJobRunner.JOB_RUNNER_KEY;
        } else {
            return UserCleanupJobRunner.JOB_RUNNER_KEY;
        }
    }

    /**
     * Rebuilds a cleanup job from the rule JSON that kerbConfManager stores for the mode. Nothing
     * is scheduled when no JSON is stored, when the rule has scheduling disabled, or when its cron
     * schedule is null. Of these cases, only a missing rule or missing cron attributes is logged.
     */
    private void conditionallyScheduleCleanup(CleanupMode cleanupMode) {
        String cleanupRuleJson = this.kerbConfManager.getCleanupRuleJSONString(cleanupMode);
        JobRunnerKey runnerKey = getRunnerKey(cleanupMode);
        if (cleanupRuleJson != null) {
            ObjectReader om = jsonWrapper.objectReader();
            try {
                CleanupRule cleanupRule = om.readValue(
                        cleanupRuleJson, CleanupRule.class);
                if (cleanupRule != null && cleanupRule.getCronAttributes() != null) {
                    if (cleanupRule.getCronAttributes().getScheduleEnabled() && cleanupRule.getCronAttributes().getCronSchedule() != null) {
                        String cron = cleanupRule.getCronAttributes().getCronSpringSchedule();
                        if (cleanupMode.equals(CleanupMode.USERS)) {
                            scheduleUserCleanupJob(cron, runnerKey);
                        } else {
                            scheduleJsmCleanupJob(cron, runnerKey);
                        }
                    }
                } else {
                    log.warn("Failed to restart user cleanup job after app restart. CronAttributes was missing in cleanup rule: " + cleanupRuleJson);
                }
            } catch (Exception e) {
                // This catch covers JSON parse errors and also the RuntimeException that
                // scheduleJob throws, so a cleanup scheduling failure is logged instead of
                // aborting afterPropertiesSet.
                log.warn("Failed to restart user cleanup job after app restart", e);

            }
        }
    }

    public void scheduleAvatarFetchJob() {
        JobRunnerKey jobRunnerKey = AvatarFetchJobRunner.JOB_RUNNER_KEY;
        // Runs every 60,000 ms (3 × 20,000, one minute), with the first run 40 seconds after
        // scheduling.
        Schedule schedule = Schedule.forInterval(3 * 20_000L, new Date(System.currentTimeMillis() + 2 * 20_000L));

        scheduleJob(jobRunnerKey, schedule, this.avatarFetchJobRunner, null);
    }

    private void scheduleApiServerConfigJob() {
        JobRunnerKey jobRunnerKey = ApiServerConfigJobRunner.JOB_RUNNER_KEY;
        // Every 120,000 ms (two minutes), starting 20 seconds from now.
        Schedule schedule = Schedule.forInterval(6 * 20_000L, new Date(System.currentTimeMillis() + 20_000L));

        scheduleJob(jobRunnerKey, schedule, this.apiServerConfigJobRunner, null);
    }

    private void scheduleReadKerberosUserLookupFromFile() {
        JobRunnerKey jobRunnerKey = KerberosUserLookupFromFileRunner.JOB_RUNNER_KEY;
        // Every 600,000 ms (30 × 20,000, ten minutes), starting 20 seconds from now.
        Schedule schedule = Schedule.forInterval(30 * 20_000L, new Date(System.currentTimeMillis() + 20_000L));

        scheduleJob(jobRunnerKey, schedule, this.kerberosUserLookupFromFileRunner, null);

    }

    private void scheduleReadIdpUserLookupFromFile() {
        JobRunnerKey jobRunnerKey = IdpUserLookupFromFileRunner.JOB_RUNNER_KEY;
        Schedule schedule = Schedule.forInterval(30 * 20_000L, new Date(System.currentTimeMillis() + 20_000L));

        scheduleJob(jobRunnerKey, schedule, this.idpUserLookupFromFileRunner, null);
    }

    /**
     * Builds a cron schedule but schedules only when runnerKey is the user cleanup key; any other
     * key makes the call a no-op. Each successful call adds another job under that key rather than
     * replacing the earlier one.
     */
    public void scheduleUserCleanupJob(String cron, JobRunnerKey runnerKey) {
        Schedule schedule = Schedule.forCronExpression(cron);
        if (runnerKey.equals(UserCleanupJobRunner.JOB_RUNNER_KEY)) {
            scheduleJob(UserCleanupJobRunner.JOB_RUNNER_KEY, schedule, this.userCleanupJobRunner, null);
        }
    }

    /**
     * Same guard as scheduleUserCleanupJob, accepting only the JSM cleanup key.
     */
    public void scheduleJsmCleanupJob(String cron, JobRunnerKey runnerKey) {
        Schedule schedule = Schedule.forCronExpression(cron);
        if (runnerKey.equals(JsmCleanupJobRunner.JOB_RUNNER_KEY)) {
            scheduleJob(JsmCleanupJobRunner.JOB_RUNNER_KEY, schedule, this.jsmCleanupJobRunner, null);
        }
    }

    private void scheduleDebugInfoWriteFile() {
        JobRunnerKey jobRunnerKey = DebugInfoWriterRunner.JOB_RUNNER_KEY;
        // Same ten-minute interval and 20-second delay as the file lookup jobs.
        Schedule schedule = Schedule.forInterval(30 * 20_000L, new Date(System.currentTimeMillis() + 20_000L));

        scheduleJob(jobRunnerKey, schedule, this.debugInfoWriterRunner, null);

    }


    /**
     * Removes one runner and all of its jobs. It returns early when the key appears in neither the
     * registered keys nor the id map. Otherwise it unschedules each recorded id, unregisters the
     * runner, and drops the key from both collections.
     */
    public void destroyJobsWithRunnerKey(JobRunnerKey runnerKey) {
        if (!this.registeredJobRunnerKeys.contains(runnerKey) &&
                !this.jobIdsPerRunnerKey.containsKey(runnerKey)) {
            return;
        }

        //Unschedule job IDs associated with the runner key
        if (this.jobIdsPerRunnerKey.containsKey(runnerKey)) {
            for (JobId scheduledJobId : this.jobIdsPerRunnerKey.get(runnerKey)) {
                this.schedulerService.unscheduleJob(scheduledJobId);
            }
        }

        this.schedulerService.unregisterJobRunner(runnerKey);

        this.jobIdsPerRunnerKey.remove(runnerKey);
        this.registeredJobRunnerKeys.remove(runnerKey);
    }

    private void scheduleSamlCertMetadataJob() {
        // 1000 × 60 × 60 × 24 = 86,400,000 ms, so the metadata refresh runs once a day, first
        // after a 20-second delay.
        long twentyFourHoursInMillis = 1000L * 60 * 60 * 24;
        Schedule schedule = Schedule.forInterval(twentyFourHoursInMillis, new Date(System.currentTimeMillis() + 20000));

        scheduleJob(UpdateCertMetadataJobRunner.JOB_RUNNER_KEY, schedule, this.updateCertMetadataJobRunner, null);
    }

    private void scheduleScimCacheJob() {
        // 300,000 ms gives a five-minute interval, with the first run after 20 seconds.
        long fiveMinuteInMillis = 1000L * 60 * 5;
        Schedule schedule = Schedule.forInterval(fiveMinuteInMillis, new Date(System.currentTimeMillis() + 20000));

        scheduleJob(ScimCacheJobRunner.JOB_RUNNER_KEY, schedule, this.scimCacheJobRunner, null);
    }

    /**
     * params is passed through unchanged; every caller in this class passes null.
     */
    private void scheduleJob(JobRunnerKey jobRunnerKey, Schedule
            schedule, JobRunner runner, Map<String, @Nullable Serializable>
                                     params) {
        // RUN_LOCALLY has the scheduler run the job on this node only.
        JobConfig jobConfig = JobConfig
                .forJobRunnerKey(jobRunnerKey)
                .withSchedule(schedule)
                .withRunMode(RunMode.RUN_LOCALLY)
                .withParameters(params);

        // The runner is registered and its key recorded before scheduling. If
        // scheduleJobWithGeneratedId then fails, the key stays registered and listed while no id
        // is stored for it.
        this.schedulerService.registerJobRunner(jobRunnerKey, runner);
        this.registeredJobRunnerKeys.add(jobRunnerKey);

        try {
            // A fresh generated id on each call means repeated scheduling under one key adds jobs
            // rather than replacing one. The id goes into the per-key list, which is created on
            // first use, and into the flat list.
            JobId jobId = this.schedulerService.scheduleJobWithGeneratedId(jobConfig);
            if (jobIdsPerRunnerKey.containsKey(jobRunnerKey)) {
                jobIdsPerRunnerKey.get(jobRunnerKey).add(jobId);
            } else {
                List<JobId> newList = new ArrayList<>();
                newList.add(jobId);
                jobIdsPerRunnerKey.put(jobRunnerKey, newList);
            }

            scheduledJobIds.add(jobId);
        } catch (SchedulerServiceException e) {
            // Reaches the schedule methods and afterPropertiesSet as an unchecked exception.
            throw new RuntimeException(e);
        }

    }

    @Override
    public void destroy() {
        // All job ids are unscheduled first; only then is each runner key unregistered.
        for (JobId scheduledJobId : this.scheduledJobIds) {
            this.schedulerService.unscheduleJob(scheduledJobId);
        }

        // Iterates a snapshot of the copy-on-write list, so removing the current key inside the
        // loop is allowed and skips no elements.
        for (JobRunnerKey registeredJobRunnerKey : this.registeredJobRunnerKeys) {
            this.schedulerService.unregisterJobRunner(registeredJobRunnerKey);

            this.jobIdsPerRunnerKey.remove(registeredJobRunnerKey);
            this.registeredJobRunnerKeys.remove(registeredJobRunnerKey);
        }

    }

}
