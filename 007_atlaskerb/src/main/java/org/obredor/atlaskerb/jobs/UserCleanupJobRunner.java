/*
 * Runs the inactive-user cleanup on a schedule, using a status stored in the host app as a guard
 * against overlapping runs. runJob aborts in read-only mode or while a cleanup is RUNNING.
 * Otherwise it sets RUNNING, runs the cleanup with all dry-run flags off, and afterwards records
 * SUCCESS or FAILED.
 */
package org.obredor.atlaskerb.jobs;

import com.atlassian.config.ConfigurationException;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.config.JobRunnerKey;

import java.util.UUID;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.joda.time.DateTime;
import org.obredor.atlaskerb.cleanup.InactiveUserCleaner.CleanupStatus;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.jsoncreatorclasses.DryRunAttributes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class UserCleanupJobRunner implements JobRunner {
    /**
     * Built from the class's toString, so renaming or moving the class changes the key the
     * scheduler uses.
     */
    public static final JobRunnerKey JOB_RUNNER_KEY = JobRunnerKey.of(UserCleanupJobRunner.class + ".job");
    private static final Logger log = LoggerFactory.getLogger(UserCleanupJobRunner.class);
    private final HostApp hostApp;

    @Inject
    public UserCleanupJobRunner(HostAppFactory hostAppFactory) {
        // The host app is resolved once, at construction, and reused by every run.
        this.hostApp = hostAppFactory.getInstance();
    }

    @Nullable
    @Override
    public JobRunnerResponse runJob(JobRunnerRequest jobRunnerRequest) {
        // Checked before the status is read or changed, so a read-only product leaves the stored
        // status as it was.
        if (hostApp.isProductInReadOnlyMode()) {
            log.warn("Product is in read-only mode. Skipping UserCleanup job.");
            return JobRunnerResponse.aborted("Product is in read-only mode. Skipping UserCleanup job.");
        }

        try {
            log.info(String.format("UserCleanup: Starting scheduled run, previous CleanupStatus is %s", hostApp.getUserCleanupExecuteStatus().toString()));

            // An existing RUNNING status makes this run end as aborted, not failed, and leaves the
            // status untouched.
            if (hostApp.getUserCleanupExecuteStatus() == CleanupStatus.RUNNING) {
                log.warn(String.format("UserCleanup: Scheduled run did not start since a cleanup is already running, CleanupStatus is %s", hostApp.getUserCleanupExecuteStatus().toString()));

                return JobRunnerResponse.aborted("Cleanup already running");
            }

            // Set before the cleanup starts, so a run triggered in the meantime sees RUNNING and
            // aborts.
            hostApp.setUserCleanupExecuteStatus(CleanupStatus.RUNNING);

            // All three DryRunAttributes flags are false, the run time is taken now, and each run
            // gets a fresh random UUID.
            hostApp.cleanupInactiveUsers(null, new DryRunAttributes(false, false, false), DateTime.now(), UUID.randomUUID().toString());


        } catch (ConfigurationException | RuntimeException e) {
            // Configuration errors and runtime exceptions both mark the stored status FAILED
            // before the failure is returned.
            hostApp.setUserCleanupExecuteStatus(CleanupStatus.FAILED);
            log.error(String.format("UserCleanup: Scheduled run failed, current CleanupStatus is %s", hostApp.getUserCleanupExecuteStatus().toString()));
            return JobRunnerResponse.failed(e);
        }

        // Reached only when the cleanup returned without throwing.
        hostApp.setUserCleanupExecuteStatus(CleanupStatus.SUCCESS);
        log.info(String.format("UserCleanup: Scheduled run succeeded, current CleanupStatus is %s", hostApp.getUserCleanupExecuteStatus().toString()));

        return JobRunnerResponse.success();
    }

}
