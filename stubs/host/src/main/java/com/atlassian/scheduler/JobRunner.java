package com.atlassian.scheduler;

/** Stand-in for the host's scheduler API: the code a scheduled job runs. */
@FunctionalInterface
public interface JobRunner {
    JobRunnerResponse runJob(JobRunnerRequest request);
}
