/*
 * Runs the V1 user cleanup when the scheduler fires its job, guarded by the host app's user
 * cleanup status as in the JSM V1 runner, with one extra step. A product in read-only mode aborts
 * the run before the status is read or changed. Otherwise a RUNNING status aborts the run; if not,
 * the run sets RUNNING, calls cleanupInactiveUsers, then sets SUCCESS, or FAILED on a
 * ConfigurationException or runtime exception.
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
import org.obredor.atlaskerb.rest.resource.api.usercleanup.v1.jsoncreatorclasses.RunAttributes;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.v1.jsoncreatorclasses.UserCleanupResultV1;
import org.obredor.atlaskerb.usercleanup.CleanupStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UserCleanupJobRunner implements JobRunner {

    /**
     * Class.toString adds a prefix, so this key reads "class
     * org.obredor.atlaskerb.jobs.UserCleanupJobRunner.job".
     */
    public static final JobRunnerKey JOB_RUNNER_KEY = JobRunnerKey.of(UserCleanupJobRunner.class + ".job");
    private static final Logger log = LoggerFactory.getLogger(UserCleanupJobRunner.class);
    /**
     * Not final: it is filled after construction through setHostApp, so runJob depends on that
     * setter having run.
     */
    private CleanupHostApp<UserCleanupResultV1> hostApp;

    @Autowired
    public void setHostApp(CleanupHostApp<UserCleanupResultV1> cleanupHostApp) {
        this.hostApp = cleanupHostApp;
    }

    @Inject
    public UserCleanupJobRunner() {
    }

    @Nullable
    @Override
    public JobRunnerResponse runJob(JobRunnerRequest jobRunnerRequest) {
        try {
            // Checked first, so a read-only product keeps its previous cleanup status; a runtime
            // exception from this check still ends in FAILED.
            if (this.hostApp.isProductInReadOnlyMode()) {
                log.warn("Product is in read-only mode. Skipping UserCleanup job.");
                return JobRunnerResponse.aborted("Product is in read-only mode. Skipping UserCleanup job.");
            }

            log.info(String.format("UserCleanup: Starting scheduled run, previous CleanupStatus is %s", this.hostApp.getUserCleanupExecuteStatus().toString()));

            if (this.hostApp.getUserCleanupExecuteStatus() == CleanupStatus.RUNNING) {
                log.warn(String.format("UserCleanup: Scheduled run did not start since a cleanup is already running, CleanupStatus is %s", this.hostApp.getUserCleanupExecuteStatus().toString()));
                return JobRunnerResponse.aborted("Cleanup already running");
            }

            // Marked before the cleanup, so an overlapping trigger sees RUNNING and aborts. The
            // call that follows differs from the JSM runner's only in the third RunAttributes
            // flag, which is false here and true there.
            this.hostApp.setUserCleanupExecuteStatus(CleanupStatus.RUNNING);

            //todo: If we need runAttributes from job, getParameters should be used
            hostApp.cleanupInactiveUsers(null, new RunAttributes(false, false, false), DateTime.now(), UUID.randomUUID().toString());
        } catch (ConfigurationException | RuntimeException e) {
            // A ConfigurationException or runtime exception ends in FAILED. After a normal return
            // the status becomes SUCCESS.
            this.hostApp.setUserCleanupExecuteStatus(CleanupStatus.FAILED);
            log.error(String.format("UserCleanup: Scheduled run failed, current CleanupStatus is %s", this.hostApp.getUserCleanupExecuteStatus().toString()));
            return JobRunnerResponse.failed(e);
        }

        // Reached only after the cleanup returned normally.
        this.hostApp.setUserCleanupExecuteStatus(CleanupStatus.SUCCESS);
        log.info(String.format("UserCleanup: Scheduled run succeeded, current CleanupStatus is %s", this.hostApp.getUserCleanupExecuteStatus().toString()));
        return JobRunnerResponse.success();
    }
}
