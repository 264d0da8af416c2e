/*
 * Runs the V1 JSM inactive-user cleanup when the scheduler fires a job bound to this runner. The
 * host app's JSM cleanup status guards against overlap: a run that finds RUNNING aborts, and
 * otherwise it sets RUNNING and runs the cleanup. It then ends with SUCCESS after a normal return,
 * or with FAILED after a ConfigurationException or runtime exception.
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
import org.obredor.atlaskerb.hostapp.CleanupHostAppFactoryV1;
import org.obredor.atlaskerb.hostapp.JiraCleanupHostApp;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.v1.jsoncreatorclasses.RunAttributes;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.v1.jsoncreatorclasses.UserCleanupResultV1;
import org.obredor.atlaskerb.usercleanup.CleanupStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class JsmCleanupJobRunner implements JobRunner {

    /**
     * Class.toString adds a prefix, so this key reads "class
     * org.obredor.atlaskerb.jobs.JsmCleanupJobRunner.job".
     */
    public static final JobRunnerKey JOB_RUNNER_KEY = JobRunnerKey.of(JsmCleanupJobRunner.class + ".job");
    private static final Logger log = LoggerFactory.getLogger(JsmCleanupJobRunner.class);
    private final CleanupHostApp<UserCleanupResultV1> hostApp;

    @Inject
    public JsmCleanupJobRunner(CleanupHostAppFactoryV1 hostAppFactory) {
        // The factory picks the host app once, at construction; every later run uses that instance
        // and its status.
        this.hostApp = hostAppFactory.getInstance();
    }

    /**
     * Lets a caller supply a Jira host app directly instead of going through the factory.
     */
    public JsmCleanupJobRunner(JiraCleanupHostApp<UserCleanupResultV1> hostApp) {
        this.hostApp = hostApp;
    }

    public JsmCleanupJobRunner() {
        this.hostApp = null;
    }

    @Nullable
    @Override
    public JobRunnerResponse runJob(JobRunnerRequest jobRunnerRequest) {
        try {
            log.info(String.format("JsmCleanup: Starting scheduled run, previous CleanupStatus is %s", this.hostApp.getJsmCleanupExecuteStatus().toString()));

            // Aborting here leaves the status at RUNNING, so the run already under way still owns
            // it.
            if (this.hostApp.getJsmCleanupExecuteStatus() == CleanupStatus.RUNNING) {
                log.warn(String.format("JsmCleanup: Scheduled run did not start since a cleanup is already running, CleanupStatus is %s", this.hostApp.getJsmCleanupExecuteStatus().toString()));
                return JobRunnerResponse.aborted("Cleanup already running");
            }

            // Set before the cleanup starts, so a run fired while this one is working sees RUNNING
            // and aborts.
            this.hostApp.setJsmCleanupExecuteStatus(CleanupStatus.RUNNING);

            //todo: If we need runAttributes from job, getParameters should be used
            hostApp.cleanupInactiveUsers(null, new RunAttributes(false, false, true), DateTime.now(), UUID.randomUUID().toString());
        } catch (ConfigurationException | RuntimeException e) {
            // A ConfigurationException or runtime exception ends in FAILED. After a normal return
            // the status becomes SUCCESS.
            this.hostApp.setJsmCleanupExecuteStatus(CleanupStatus.FAILED);
            log.error(String.format("JsmCleanup: Scheduled run failed, current CleanupStatus is %s", this.hostApp.getJsmCleanupExecuteStatus().toString()));
            // The exception goes back to the scheduler as the failure cause.
            return JobRunnerResponse.failed(e);
        }
        // Reached only when the try block finished without an exception and without the early
        // abort.
        this.hostApp.setJsmCleanupExecuteStatus(CleanupStatus.SUCCESS);
        log.info(String.format("JsmCleanup: Scheduled run succeeded, current CleanupStatus is %s", this.hostApp.getJsmCleanupExecuteStatus().toString()));
        return JobRunnerResponse.success();
    }
}
