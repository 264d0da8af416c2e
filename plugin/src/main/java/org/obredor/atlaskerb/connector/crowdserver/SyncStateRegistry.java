/*
 * Keeps at most one SyncState per connector id and hands it back only while it belongs to the sync
 * round Crowd currently reports. The round is identified by a correlation id derived in
 * getCorrelationId from the start time of Crowd's active round, or else its last round.
 * createSyncState stamps each snapshot with that id. getSyncState and peekSyncState recompute the
 * id and match it, so once Crowd moves to a new round, earlier snapshots stop being returned by
 * them. peekLatestRegardlessOfRound skips that check.
 */
package org.obredor.atlaskerb.connector.crowdserver;

import com.atlassian.crowd.embedded.api.DirectorySynchronisationInformation;
import com.atlassian.crowd.embedded.api.DirectorySynchronisationRoundInformation;
import com.atlassian.crowd.exception.DirectoryInstantiationException;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryManager;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.obredor.atlaskerb.connector.admin.CrowdDirectoryFinder;
import org.obredor.atlaskerb.connector.model.Directory;
import org.obredor.atlaskerb.connector.model.crowdapi.GroupItem;
import org.obredor.atlaskerb.connector.model.crowdapi.MembershipItem;
import org.obredor.atlaskerb.connector.model.crowdapi.UserItem;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-connector cache of the populations fetched during a full sync round
 */
public class SyncStateRegistry {

    private static final Logger log = LoggerFactory.getLogger(SyncStateRegistry.class);

    private final CrowdDirectoryFinder crowdDirectoryFinder;
    private final DirectoryManager directoryManager;

    /**
     * Keyed by connector id; createSyncState replaces any earlier snapshot for the same connector,
     * and pruneStates drops entries of inactive connectors.
     */
    private final ConcurrentHashMap<String, SyncState> state = new ConcurrentHashMap<>();

    public SyncStateRegistry(HostApp hostApp) {
        this.directoryManager = hostApp.getDirectoryManager();
        this.crowdDirectoryFinder = new CrowdDirectoryFinder(hostApp);
    }

    /**
     * Returns the stored snapshot only on an exact correlation id match; e.g. a snapshot stamped
     * 1000 is empty here when asked for 2000.
     */
    public Optional<SyncState> getState(String connectorId, long correlationId) {
        SyncState syncState = state.get(connectorId);
        if (syncState != null && syncState.getCorrelationId() == correlationId) {
            return Optional.of(syncState);
        }
        return Optional.empty();
    }

    /**
     * Forgets state for connectors that are no longer active.
     *
     * @param activeIds the ids of all connectors that are still registered and performing scheduled sync
     */
    public void pruneStates(List<String> activeIds) {
        state.keySet().removeIf(key -> !activeIds.contains(key));
    }

    public void createSyncState(Directory directory,
                                Set<UserItem> users,
                                Set<GroupItem> groups,
                                Set<MembershipItem> memberships) {
        String connectorId = directory.getId();
        // The Crowd directory is looked up by the connector id, because the round information that
        // yields the correlation id is read from Crowd for that directory.
        com.atlassian.crowd.embedded.api.Directory cwd = crowdDirectoryFinder.findDirectory(connectorId);
        long correlationId = getCorrelationId(cwd);
        log.debug("Creating sync state {} {}", connectorId, correlationId);
        state.put(connectorId, new SyncState(correlationId, users, groups, memberships));
    }

    /**
     * Unlike peekSyncState, a missing or stale snapshot is treated as an error and raised as a
     * RuntimeException naming the connector and correlation id.
     */
    public SyncState getSyncState(Directory directory) {
        com.atlassian.crowd.embedded.api.Directory cwd = crowdDirectoryFinder.findDirectory(directory.getId());
        long correlationId = getCorrelationId(cwd);
        return getState(directory.getId(), correlationId)
                .orElseThrow(() -> new RuntimeException("SyncState for connector " + directory.getId() + " and correlationId " + correlationId + " not found"));
    }

    public Optional<SyncState> peekSyncState(Directory directory) {
        com.atlassian.crowd.embedded.api.Directory cwd = crowdDirectoryFinder.findDirectory(directory.getId());
        long correlationId = getCorrelationId(cwd);
        return getState(directory.getId(), correlationId);
    }

    /**
     * Ignores the correlation id, so it can return a snapshot from an earlier round that getState
     * would hide.
     */
    public Optional<SyncState> peekLatestRegardlessOfRound(String connectorId) {
        return Optional.ofNullable(state.get(connectorId));
    }

    /**
     * Prefers the active round's start time, falls back to the last round's, and returns 0 when
     * Crowd reports neither.
     */
    public long getCorrelationId(com.atlassian.crowd.embedded.api.Directory directory) {
        try {
            // Crowd does not return index of the current round. It seems safe to assume that starttime is the actual
            // identifier.
            DirectorySynchronisationInformation syncInfo = directoryManager.getDirectorySynchronisationInformation(directory.getId());
            DirectorySynchronisationRoundInformation activeRound = syncInfo.getActiveRound();
            if (activeRound == null) {
                log.debug("No ActiveRound state, trying LastRound");
                DirectorySynchronisationRoundInformation lastRound = syncInfo.getLastRound();
                if (lastRound == null) {
                    log.debug("No LastRound or ActiveRound state, returning 0");
                    // A snapshot created with no round information is stamped 0 and matches later
                    // only while Crowd still reports no round.
                    return 0;
                } else {
                    return lastRound.getStartTime();
                }
            } else {
                return activeRound.getStartTime();
            }
        } catch (DirectoryInstantiationException | DirectoryNotFoundException e) {
            // Checked Crowd lookup failures are rethrown unchecked, so callers of createSyncState
            // and the getters see a RuntimeException.
            throw new RuntimeException("Could not obtain directory sync information", e);
        }
    }

}
