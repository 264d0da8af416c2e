/*
 * Read-only snapshot of one run-log row, copying every column except the connector id out of an
 * entity when constructed.
 */
package org.obredor.atlaskerb.connector.runlog;

public class ConnectorRunLogRow {
    private final long runAt;
    private final int userCount;
    private final int groupCount;
    private final int membershipCount;
    private final long durationNanos;
    private final String status;
    private final String clusterNodeId;

    /**
     * Values are copied once here, so later changes to the entity are not seen; status stays the
     * stored enum name string.
     */
    public ConnectorRunLogRow(ConnectorRunLogEntity entity) {
        this.runAt = entity.getRunAt();
        this.userCount = entity.getUserCount();
        this.groupCount = entity.getGroupCount();
        this.membershipCount = entity.getMembershipCount();
        this.durationNanos = entity.getDurationNanos();
        this.status = entity.getStatus();
        this.clusterNodeId = entity.getClusterNodeId();
    }

    public long getRunAt() { return runAt; }
    public int getUserCount() { return userCount; }
    public int getGroupCount() { return groupCount; }
    public int getMembershipCount() { return membershipCount; }
    /**
     * Nanoseconds, unlike runAt, which is epoch milliseconds.
     */
    public long getDurationNanos() { return durationNanos; }
    public String getStatus() { return status; }
    public String getClusterNodeId() { return clusterNodeId; }
}
