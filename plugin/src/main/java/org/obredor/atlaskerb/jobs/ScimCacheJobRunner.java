/*
 * Scheduled job runner that asks ScimConfManager to consider writing its cache file; JobManager
 * runs it every five minutes. Any exception is logged and returned as a failed result with the
 * exception attached; otherwise the run reports success.
 */
package org.obredor.atlaskerb.jobs;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.config.JobRunnerKey;

import jakarta.annotation.Nullable;
import jakarta.inject.Inject;

import org.obredor.atlaskerb.scim.ScimConfManager;
import org.springframework.stereotype.Component;

@Component
public class ScimCacheJobRunner implements JobRunner {

    /**
     * As with the other runners, the key embeds the class's toString and so begins with "class ".
     */
    public static final JobRunnerKey JOB_RUNNER_KEY = JobRunnerKey.of
            (ScimCacheJobRunner.class + ".job");

    private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(ScimCacheJobRunner.class);
    private final ScimConfManager scimConfManager;

    @Inject
    public ScimCacheJobRunner(ScimConfManager scimConfManager) {
        this.scimConfManager = scimConfManager;
    }

    @Override
    @Nullable
    public JobRunnerResponse runJob(JobRunnerRequest jobRunnerRequest) {
        try {
            log.debug("Running considerCacheFileWrite");
            // Whether a file is actually written is decided inside considerCacheFileWrite; this
            // runner only triggers it.
            scimConfManager.considerCacheFileWrite();
        } catch (Exception e) {
            log.error("Job failed", e);
            return JobRunnerResponse.failed(e);
        }
        log.debug("Job returned with success");
        return JobRunnerResponse.success();
    }

}
