/*
 * Active Objects table with one row per connector sync run. Each row holds when the run was
 * recorded, the user, group and membership counts, how long it took, its outcome and the cluster
 * node.
 */
package org.obredor.atlaskerb.connector.runlog;

import net.java.ao.Entity;
import net.java.ao.schema.Table;

@Table("ConnectorRunLogV1")
public interface ConnectorRunLogEntity extends Entity {

    String getConnectorId(); void setConnectorId(String connectorId);

    long getRunAt(); void setRunAt(long timeMillis);

    int getUserCount(); void setUserCount(int count);

    int getGroupCount(); void setGroupCount(int count);

    int getMembershipCount(); void setMembershipCount(int count);

    long getDurationNanos(); void setDurationNanos(long nanos);

    /**
     * Holds a ConnectorRunStatus constant name.
     */
    String getStatus(); void setStatus(String status);

    String getClusterNodeId(); void setClusterNodeId(String clusterNodeId);
}
