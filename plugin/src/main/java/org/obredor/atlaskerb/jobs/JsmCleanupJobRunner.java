/*
 * Runs the inactive user cleanup as a scheduler job, with a cleanup status held by the HostApp
 * serving as state shared between runs. Each run reads the status and aborts if it is RUNNING.
 * Otherwise it marks the status RUNNING, calls cleanupInactiveUsers with the current time and a
 * new id, and then records SUCCESS or FAILED. The status therefore both blocks overlapping runs
 * and reports how the last run ended.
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
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Scheduled job that runs the Jira Service Management inactive user cleanup.
 */


@Component
public class JsmCleanupJobRunner implements JobRunner {

    /**
     * Class.toString() yields "class " plus the fully qualified name, so the key reads "class
     * org.obredor...JsmCleanupJobRunner.job".
     */
    public static final JobRunnerKey JOB_RUNNER_KEY = JobRunnerKey.of
            (JsmCleanupJobRunner.class + ".job");

    private static final org.slf4j.Logger log = LoggerFactory.getLogger(JsmCleanupJobRunner.class);
    /**
     * Resolved once in the constructor, so every run reads and writes the status on the same host
     * instance.
     */
    private final HostApp hostApp;

    @Inject
    public JsmCleanupJobRunner(HostAppFactory hostAppFactory) {
        this.hostApp = hostAppFactory.getInstance();
    }

    @Override
    @Nullable
    public JobRunnerResponse runJob(JobRunnerRequest jobRunnerRequest) {
        try {

            // The status logged here is whatever the previous run, or a run still in progress,
            // left behind.
            log.info(String.format("JsmCleanup: Starting scheduled run, previous CleanupStatus is %s",
                    hostApp.getJsmCleanupExecuteStatus().toString()));

            // RUNNING is the guard against overlapping runs; a run found in progress is reported
            // as aborted, not failed.
            if (hostApp.getJsmCleanupExecuteStatus() == InactiveUserCleaner.CleanupStatus.RUNNING) {
                log.warn(String.format(
                        "JsmCleanup: Scheduled run did not start since a cleanup is already running, CleanupStatus is %s",
                        hostApp.getJsmCleanupExecuteStatus().toString()));
                return JobRunnerResponse.aborted("Cleanup already running");
            }

            // Set before the cleanup call so that a run starting meanwhile finds RUNNING and
            // aborts.
            hostApp.setJsmCleanupExecuteStatus(InactiveUserCleaner.CleanupStatus.RUNNING);

            // A fresh UUID is passed for every scheduled run.
            hostApp.cleanupInactiveUsers(null, new DryRunAttributes(false, false, true), DateTime.now(),
                    UUID.randomUUID().toString());
        } catch (ConfigurationException e) {
            // The status is set before logging, so the message reports FAILED; unlike the
            // RuntimeException branch below, no stack trace is logged.
            hostApp.setJsmCleanupExecuteStatus(InactiveUserCleaner.CleanupStatus.FAILED);
            log.error(String.format("JsmCleanup: Scheduled run failed, current CleanupStatus is %s",
                    hostApp.getJsmCleanupExecuteStatus().toString()));

            return JobRunnerResponse.failed(e);
        } catch (RuntimeException e) {
            // Unchecked exceptions from the status calls or the cleanup also end in FAILED, so
            // they do not leave the status at RUNNING, which would make later runs abort.
            hostApp.setJsmCleanupExecuteStatus(InactiveUserCleaner.CleanupStatus.FAILED);
            log.error(String.format("JsmCleanup: Scheduled run failed, current CleanupStatus is %s",
                    hostApp.getJsmCleanupExecuteStatus().toString()), e);

            return JobRunnerResponse.failed(e);
        }

        // Reached only when cleanupInactiveUsers returned normally.
        hostApp.setJsmCleanupExecuteStatus(InactiveUserCleaner.CleanupStatus.SUCCESS);
        log.info(String.format("JsmCleanup: Scheduled run succeeded, current CleanupStatus is %s",
                hostApp.getJsmCleanupExecuteStatus().toString()));

        // Only this path records SUCCESS, and it is reached only after the status has been written
        // as SUCCESS.
        return JobRunnerResponse.success();
    }

}
