/*
 * Scheduled job that runs the host application's inactive-user cleanup. A cleanup status stored on
 * HostApp keeps a run from starting while another is marked RUNNING and records each run's outcome
 * as SUCCESS or FAILED. When the product is read-only, the run is skipped with an aborted
 * response.
 */
package org.obredor.atlaskerb.jobs;

import com.atlassian.config.ConfigurationException;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.config.JobRunnerKey;

import jakarta.annotation.Nullable;
import jakarta.inject.Inject;

import java.util.UUID;

import org.joda.time.DateTime;
import org.obredor.atlaskerb.cleanup.InactiveUserCleaner;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.jsoncreatorclasses.DryRunAttributes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Responsible for running the scheduled cleanup of inactive users.
 */
@Component
public class UserCleanupJobRunner implements JobRunner {

    /**
     * Class.toString prefixes "class ", so the key ends in "UserCleanupJobRunner.job" after that
     * prefix.
     */
    public static final JobRunnerKey JOB_RUNNER_KEY = JobRunnerKey.of(UserCleanupJobRunner.class + ".job");
    private static final Logger log = LoggerFactory.getLogger(UserCleanupJobRunner.class);
    private final HostApp hostApp;

    @Inject
    public UserCleanupJobRunner(HostAppFactory hostAppFactory) {
        this.hostApp = hostAppFactory.getInstance();
    }

    @Nullable
    @Override
    public JobRunnerResponse runJob(JobRunnerRequest jobRunnerRequest) {
        // This check comes before any status change, so skipping for read-only mode leaves the
        // previous status untouched.
        if (hostApp.isProductInReadOnlyMode()) {
            String message = "Product is in read-only mode. Skipping UserCleanup job.";
            log.warn(message);
            return JobRunnerResponse.aborted(message);
        }
        try {
            log.info(String.format("UserCleanup: Starting scheduled run, previous CleanupStatus is %s", hostApp.getUserCleanupExecuteStatus().toString()));
            // A run already marked RUNNING makes this one abort without changing the status.
            if (hostApp.getUserCleanupExecuteStatus() == InactiveUserCleaner.CleanupStatus.RUNNING) {
                log.warn(String.format("UserCleanup: Scheduled run did not start since a cleanup is already running, CleanupStatus is %s", hostApp.getUserCleanupExecuteStatus().toString()));
                return JobRunnerResponse.aborted("Cleanup already running");
            }
            // The status is set to RUNNING before the cleanup starts, so a run that overlaps this
            // one stops at the check above.
            hostApp.setUserCleanupExecuteStatus(InactiveUserCleaner.CleanupStatus.RUNNING);
            // Each scheduled run passes the current time and a newly generated random UUID string.
            hostApp.cleanupInactiveUsers(null, new DryRunAttributes(false, false, false), DateTime.now(), UUID.randomUUID().toString());
        } catch (ConfigurationException | RuntimeException e) {
            // Only ConfigurationException and RuntimeException are recorded as FAILED and turned
            // into a failed response.
            hostApp.setUserCleanupExecuteStatus(InactiveUserCleaner.CleanupStatus.FAILED);
            log.error(String.format("UserCleanup: Scheduled run failed, current CleanupStatus is %s", hostApp.getUserCleanupExecuteStatus().toString()));
            return JobRunnerResponse.failed(e);
        }
        // Reached only when cleanupInactiveUsers returned normally.
        hostApp.setUserCleanupExecuteStatus(InactiveUserCleaner.CleanupStatus.SUCCESS);
        log.info(String.format("UserCleanup: Scheduled run succeeded, current CleanupStatus is %s", hostApp.getUserCleanupExecuteStatus().toString()));
        return JobRunnerResponse.success();
    }
}
