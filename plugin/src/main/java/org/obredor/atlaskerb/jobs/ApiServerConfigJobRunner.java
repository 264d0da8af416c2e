/*
 * Scheduled job that reads the current API server configuration from ApiServerConfManager and
 * passes it to ApiServer.configChanged. Any exception becomes a failed job response instead of
 * escaping to the scheduler.
 */
package org.obredor.atlaskerb.jobs;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.config.JobRunnerKey;

import jakarta.annotation.Nullable;
import jakarta.inject.Inject;

import org.obredor.atlaskerb.apiserver.ApiServer;
import org.obredor.atlaskerb.apiserver.ApiServerConfManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ApiServerConfigJobRunner implements JobRunner {
    private final static Logger log = LoggerFactory.getLogger(ApiServerConfigJobRunner.class);

    /**
     * The key string comes from Class.toString(), so it reads "class
     * org.obredor.atlaskerb.jobs.ApiServerConfigJobRunner.job". Changing this expression changes
     * the key that jobs are scheduled under.
     */
    public static final JobRunnerKey JOB_RUNNER_KEY = JobRunnerKey.of(ApiServerConfigJobRunner.class + ".job");

    private final ApiServerConfManager apiServerConfManager;

    private final ApiServer apiServer;

    @Inject
    public ApiServerConfigJobRunner(ApiServerConfManager apiServerConfManager,
                                    ApiServer apiServer) {
        this.apiServerConfManager = apiServerConfManager;
        this.apiServer = apiServer;
    }

    @Nullable
    @Override
    public JobRunnerResponse runJob(JobRunnerRequest jobRunnerRequest) {
        try {
            // The configuration is read fresh on each run, so every run pushes whatever is stored
            // at that moment. Errors from the read and from the push both land in the same catch.
            apiServer.configChanged(apiServerConfManager.getConfig());
            return JobRunnerResponse.success();
        } catch (Exception e) {
            log.error("Exception updating API server state", e);
            // The message joins the exception class and its message, so the job's result shows the
            // cause without the log.
            return JobRunnerResponse.failed("Exception updating API server state: " + e.getClass() + ": " + e.getMessage());
        }
    }
}
