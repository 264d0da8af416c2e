/*
 * Scheduled job that asks DebugInfoWriter to write its debug info file and maps the boolean
 * outcome to a success or failed response.
 */
package org.obredor.atlaskerb.jobs;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.config.JobRunnerKey;

import jakarta.inject.Inject;

import org.jetbrains.annotations.Nullable;
import org.obredor.atlaskerb.debuginfo.DebugInfoWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class DebugInfoWriterRunner implements JobRunner {

    public final static JobRunnerKey JOB_RUNNER_KEY = JobRunnerKey.of(DebugInfoWriterRunner.class + ".job");
    private final DebugInfoWriter debugInfoWriter;
    private final static Logger log = LoggerFactory.getLogger(DebugInfoWriterRunner.class);

    @Inject
    public DebugInfoWriterRunner(DebugInfoWriter debugInfoWriter) {
        this.debugInfoWriter = debugInfoWriter;
    }

    @Nullable
    @Override
    public JobRunnerResponse runJob(JobRunnerRequest jobRunnerRequest) {
        log.debug("DebugInfoWriterRunner runJob");
        // False becomes a failed response with a fixed message. Exceptions from writeDebugInfoFile
        // are not caught here and reach the scheduler.
        if (debugInfoWriter.writeDebugInfoFile()) {
            return JobRunnerResponse.success();
        }
        return JobRunnerResponse.failed("Problems running DebugInfoWriterRunner job");
    }
}
