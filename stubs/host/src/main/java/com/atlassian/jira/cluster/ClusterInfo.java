package com.atlassian.jira.cluster;

/** Stand-in for the issue tracker's cluster info. */
public interface ClusterInfo {
    /** This node's id, or null when the instance is not clustered. */
    String getNodeId();
}
