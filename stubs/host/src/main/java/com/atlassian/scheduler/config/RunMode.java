package com.atlassian.scheduler.config;

/** Stand-in for the host's scheduler API: whether each node runs the job or one node of the cluster. */
public enum RunMode {
    RUN_LOCALLY, RUN_ONCE_PER_CLUSTER
}
