/*
 * Contract for storing and listing connector sync-run records; the @Transactional marker makes
 * Active Objects run each call inside a transaction.
 */
package org.obredor.atlaskerb.connector.runlog;

import com.atlassian.activeobjects.tx.Transactional;

import java.util.List;
import java.util.Optional;

@Transactional
public interface ConnectorRunLogService {
    void recordRun(String connectorId, String connectorDisplayName, int userCount, int groupCount,
                   int membershipCount, long durationNanos, ConnectorRunStatus status,
                   Optional<String> clusterNodeId);

    List<ConnectorRunLogEntity> findRuns(String connectorId);
}
