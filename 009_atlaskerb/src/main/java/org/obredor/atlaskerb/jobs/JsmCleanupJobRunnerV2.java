/*
 * Runs the V2 JSM inactive-user cleanup for a scheduled job and turns the outcome into a scheduler
 * response. Unlike the V1 runner, it keeps no status itself. Overlap is reported by
 * cleanupInactiveUsersV2 throwing BlockedResourceException, which becomes an aborted response, and
 * a returned result means success with its run id.
 */
package org.obredor.atlaskerb.jobs;

import com.atlassian.config.ConfigurationException;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.config.JobRunnerKey;

import jakarta.inject.Inject;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;
import org.obredor.atlaskerb.hostapp.CleanupHostApp;
import org.obredor.atlaskerb.hostapp.CleanupHostAppFactoryV2;
import org.obredor.atlaskerb.hostapp.JiraCleanupHostApp;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.v1.jsoncreatorclasses.RunAttributes;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.v2.jsoncreatorclasses.UserCleanupResultV2;
import org.obredor.atlaskerb.usercleanup.v2.BlockedResourceException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class JsmCleanupJobRunnerV2 implements JobRunner {

    /**
     * Reads "class org.obredor.atlaskerb.jobs.JsmCleanupJobRunnerV2.job", because the Class prefix
     * is part of the string.
     */
    public static final JobRunnerKey JOB_RUNNER_KEY = JobRunnerKey.of(JsmCleanupJobRunnerV2.class + ".job");
    private static final Logger log = LoggerFactory.getLogger(JsmCleanupJobRunnerV2.class);
    private final CleanupHostApp<UserCleanupResultV2> hostApp;

    @Inject
    public JsmCleanupJobRunnerV2(CleanupHostAppFactoryV2 hostAppFactory) {
        // The factory supplies the host app once, at construction.
        this.hostApp = hostAppFactory.getInstance();
    }

    public JsmCleanupJobRunnerV2(JiraCleanupHostApp<UserCleanupResultV2> hostApp) {
        this.hostApp = hostApp;
    }

    public JsmCleanupJobRunnerV2() {
        this.hostApp = null;
    }

    @Nullable
    @Override
    public JobRunnerResponse runJob(JobRunnerRequest jobRunnerRequest) {
        // Only the three checked cases below are caught; a runtime exception leaves runJob and
        // reaches the scheduler.
        try {
            // This runner only logs the previous status and never sets it. The firing job's runner
            // key is passed to the cleanup next, and JobManager schedules each V2 rule under its
            // own stored key, so that string tells the host app which rule fired.
            log.info(String.format("JsmCleanup: Starting scheduled run, previous CleanupStatus is %s", this.hostApp.getJsmCleanupExecuteStatus().toString()));
            //todo: If we need runAttributes from job, getParameters should be used
            UserCleanupResultV2 result = hostApp.cleanupInactiveUsersV2(jobRunnerRequest.getJobConfig().getJobRunnerKey().toString(), null, new RunAttributes(false, false, true), DateTime.now(), UUID.randomUUID().toString());
            // The logged run id is read from the returned result.
            log.info("JsmCleanup: Scheduled run with run ID {} succeeded", result.getRunId());
            return JobRunnerResponse.success(String.format("JsmCleanup: Scheduled run with run ID %s succeeded", result.getRunId()));
        } catch (ConfigurationException e) {
            log.error("JsmCleanup: Scheduled run failed. Could not parse configuration.", e);
            return JobRunnerResponse.failed(e);
        } catch (BlockedResourceException e) {
            log.warn("JsmCleanup: Scheduled run did not start since a cleanup is already running");
            return JobRunnerResponse.aborted("Cleanup already running. Aborted.");
        } catch (InterruptedException e) {
            // Restores the interrupt flag that was cleared when InterruptedException was thrown,
            // so code further up the scheduler thread can still see it.
            Thread.currentThread().interrupt();
            log.error("JsmCleanup: Scheduled run failed, thread interrupted");
            return JobRunnerResponse.failed(e);
        }
    }
}
