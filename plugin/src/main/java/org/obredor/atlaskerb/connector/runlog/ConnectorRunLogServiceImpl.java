/*
 * Persists each connector sync run as an Active Objects row, caps the history at a fixed number
 * per connector by deleting the oldest, and lists a connector's runs newest first.
 */
package org.obredor.atlaskerb.connector.runlog;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.google.common.collect.Lists;

import jakarta.inject.Inject;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ConnectorRunLogServiceImpl implements ConnectorRunLogService {
    /**
     * Per-connector cap; the run just saved counts toward it.
     */
    private static final int MAX_RETAINED_RUNS = 1000;
    private final Logger log = LoggerFactory.getLogger(getClass());

    private final ActiveObjects ao;
    private final TransactionTemplate transactionTemplate;

    @Inject
    public ConnectorRunLogServiceImpl(@ComponentImport ActiveObjects activeObjects,
                                      @ComponentImport TransactionTemplate transactionTemplate) {
        this.ao = activeObjects;
        this.transactionTemplate = transactionTemplate;
    }

    @Override
    public void recordRun(String connectorId, String connectorDisplayName, int userCount, int groupCount,
                          int membershipCount, long durationNanos, ConnectorRunStatus status,
                          Optional<String> clusterNodeId) {
        // Insert and trim share one transaction, so they commit or fail together.
        transactionTemplate.execute(() -> {
            ConnectorRunLogEntity entry = ao.create(ConnectorRunLogEntity.class);
            entry.setConnectorId(connectorId);
            // The run time is the moment of recording, not when the sync started.
            entry.setRunAt(System.currentTimeMillis());
            entry.setUserCount(userCount);
            entry.setGroupCount(groupCount);
            entry.setMembershipCount(membershipCount);
            entry.setDurationNanos(durationNanos);
            // Stored as the enum constant name, so readers get strings such as "FAILED".
            entry.setStatus(status.name());
            // An absent node id is stored as null.
            entry.setClusterNodeId(clusterNodeId.orElse(null));
            entry.save();
            trimToMaxRetainedRuns(connectorId);
            return null;
        });
        // Logged only after the transaction returned normally; durationMs truncates, e.g.
        // 1,500,999,999 ns prints as 1500.
        log.info("Connector {} ({}) sync run complete: status={}, users={}, groups={}, memberships={}, durationMs={}",
                connectorId, connectorDisplayName, status, userCount, groupCount, membershipCount, TimeUnit.NANOSECONDS.toMillis(durationNanos));
    }

    @Override
    public List<ConnectorRunLogEntity> findRuns(String connectorId) {
        // Filters on the connector id column and sorts by run time descending, so index 0 is the
        // latest run and an unknown id gives an empty list.
        return transactionTemplate.execute(() ->
                Lists.newArrayList(ao.find(ConnectorRunLogEntity.class,
                        Query.select()
                                .where("CONNECTOR_ID = ?", connectorId)
                                .order("RUN_AT DESC"))));
    }

    /**
     * Fetches all of a connector's runs oldest first and deletes the leading surplus; e.g. 1003
     * rows give excessCount 3, removing the three oldest, while 1000 or fewer deletes nothing.
     */
    private void trimToMaxRetainedRuns(String connectorId) {
        ConnectorRunLogEntity[] runs = ao.find(ConnectorRunLogEntity.class,
                Query.select()
                        .where("CONNECTOR_ID = ?", connectorId)
                        .order("RUN_AT ASC"));
        int excessCount = runs.length - MAX_RETAINED_RUNS;
        if (excessCount > 0) {
            ao.delete(Arrays.copyOfRange(runs, 0, excessCount));
        }
    }
}
