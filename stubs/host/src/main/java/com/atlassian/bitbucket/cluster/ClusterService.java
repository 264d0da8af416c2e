package com.atlassian.bitbucket.cluster;

/** Stand-in for the git server's cluster service. */
public interface ClusterService {
    /** This node's id. */
    String getNodeId();
}
