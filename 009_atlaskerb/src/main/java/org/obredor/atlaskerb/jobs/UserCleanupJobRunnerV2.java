/*
 * Runs a scheduled inactive-user cleanup by handing the work to the injected host app and turning
 * the outcome into a scheduler response. If the product is in read-only mode the run is aborted
 * before any cleanup starts. A non-null result counts as success and a null result as failure.
 * Four checked exceptions are mapped to failed or aborted responses. The host app arrives through
 * setter injection after the no-argument constructor, so setHostApp must have run before runJob is
 * called.
 */
package org.obredor.atlaskerb.jobs;

import com.atlassian.config.ConfigurationException;
import com.atlassian.extras.api.LicenseException;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;

import jakarta.inject.Inject;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;
import org.obredor.atlaskerb.hostapp.CleanupHostApp;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.v1.jsoncreatorclasses.RunAttributes;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.v2.jsoncreatorclasses.UserCleanupResultV2;
import org.obredor.atlaskerb.usercleanup.v2.BlockedResourceException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UserCleanupJobRunnerV2 implements JobRunner {

    private static final Logger log = LoggerFactory.getLogger(UserCleanupJobRunnerV2.class);
    /**
     * Stays null until setHostApp is called, and runJob dereferences it without a check.
     */
    private CleanupHostApp<UserCleanupResultV2> hostApp;

    @Autowired
    public void setHostApp(CleanupHostApp<UserCleanupResultV2> cleanupHostApp) {
        hostApp = cleanupHostApp;
    }

    @Inject
    public UserCleanupJobRunnerV2() {
    }

    @Nullable
    public JobRunnerResponse runJob(JobRunnerRequest jobRunnerRequest) {
        try {
            // Checked before the cleanup call, so a read-only product gets an aborted response and
            // no cleanup work is started.
            if (hostApp.isProductInReadOnlyMode()) {
                log.warn("Product is in read-only mode. Skipping UserCleanup job.");
                return JobRunnerResponse.aborted("Product is in read-only mode. Skipping UserCleanup job.");
            }
            log.info("UserCleanup: Starting scheduled run");
            // The job runner key goes in as a string, the second argument is null, all three
            // RunAttributes flags are false, and each run gets the current time and a fresh random
            // UUID string.
            UserCleanupResultV2 result = hostApp.cleanupInactiveUsersV2(jobRunnerRequest.getJobConfig().getJobRunnerKey().toString(),
                    null, new RunAttributes(false, false, false), DateTime.now(), UUID.randomUUID().toString());

            if (result != null) {
                log.info("UserCleanup: Scheduled run with runID {} succeeded", result.getRunId());
                return JobRunnerResponse.success(String.format("User cleanup with runID %s completed.", result.getRunId()));
            } else {
                log.warn("UserCleanup: Scheduled run failed. No result..");
                return JobRunnerResponse.failed("User cleanup failed. No result..");
            }
        } catch (ConfigurationException e) {
            log.error("UserCleanup: Scheduled run failed. Bad configuration: ", e);
            return JobRunnerResponse.failed(e);
        } catch (BlockedResourceException e) {
            // An overlapping run is reported as aborted rather than failed, so the scheduler
            // treats it as skipped instead of as an error.
            log.warn("UserCleanup: Scheduled run did not start since a cleanup is already running");
            return JobRunnerResponse.aborted("Cleanup already running. Aborted.");
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching InterruptedException clears, so code
            // further up the thread can still see the interruption.
            Thread.currentThread().interrupt();
            log.error("UserCleanup: Scheduled run failed, thread interrupted");
            return JobRunnerResponse.failed(e);
        } catch (LicenseException e) {
            log.error("UserCleanup: Scheduled run failed, license not valid or expired");
            return JobRunnerResponse.failed(e);
        }

    }
}
