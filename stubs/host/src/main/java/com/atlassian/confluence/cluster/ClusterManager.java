package com.atlassian.confluence.cluster;

/** Stand-in for the wiki's cluster manager (called by reflection). */
public interface ClusterManager {
    /** This node's information, or null when the wiki is not clustered. */
    ClusterNodeInformation getThisNodeInformation();
}
