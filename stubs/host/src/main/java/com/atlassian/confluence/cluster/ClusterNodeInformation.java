package com.atlassian.confluence.cluster;

/** Stand-in for the wiki's cluster node information. */
public interface ClusterNodeInformation {
    String getAnonymizedNodeIdentifier();
}
