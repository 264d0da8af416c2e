package org.obredor.atlaskerb.connector.crowdserver;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.obredor.atlaskerb.connector.model.Directory;
import org.obredor.atlaskerb.connector.runlog.ConnectorRunStatus;

/**
 * Decides whether a completed (or failed) directory sync round should be accepted, or whether Crowd should
 * keep its previous directory contents and try again on a later round.
 */
public class SyncAnomalyGuard {

    /** Tracks how many rounds in a row each connector has fallen back on the previous contents of Crowd. */
    private final ConcurrentHashMap<String, Integer> consecutiveFallbackRounds = new ConcurrentHashMap<>();

    /**
     * Forgets tracking state for connectors that are no longer active. Should be called whenever the set of active
     * connectors changes.
     *
     * @param activeConnectorIds the ids of all connectors that are still registered and performing scheduled sync
     */
    public void pruneStates(List<String> activeConnectorIds) {
        consecutiveFallbackRounds.keySet().removeIf(id -> !activeConnectorIds.contains(id));
    }

    /**
     * Accepts the round when protection is off or no state exists for the current round, since a
     * drop can only be measured against an earlier population. Accepting clears the connector's
     * fallback counter.
     */
    public ConnectorRunStatus evaluateSuccess(Directory directory,
                                              Optional<SyncState> previous,
                                              int newUserCount,
                                              int newGroupCount,
                                              int newMembershipCount) {
        if (!directory.isSyncAnomalyProtectionEnabled()) {
            return accept(directory.getId());
        }
        boolean looksAbnormal = previous
                .map(prev -> isAbnormalDrop(directory, prev, newUserCount, newGroupCount, newMembershipCount))
                .orElse(false);
        if (!looksAbnormal) {
            return accept(directory.getId());
        }
        // An abnormal drop keeps Crowd's cached contents until the cap is reached, then is
        // reported as accepted despite the anomaly.
        return decide(directory, ConnectorRunStatus.KEPT_CACHE_ANOMALY, ConnectorRunStatus.ACCEPTED_DESPITE_ANOMALY);
    }

    public ConnectorRunStatus evaluateFailure(Directory directory, Optional<SyncState> previous) {
        // A failure with no state for the current round has nothing to fall back on, so it is
        // reported as SUCCESS and the counter is cleared.
        if (!directory.isSyncAnomalyProtectionEnabled() || !previous.isPresent()) {
            return accept(directory.getId());
        }
        return decide(directory, ConnectorRunStatus.KEPT_CACHE_ERROR, ConnectorRunStatus.SUCCESS);
    }

    private ConnectorRunStatus accept(String connectorId) {
        consecutiveFallbackRounds.remove(connectorId);
        return ConnectorRunStatus.SUCCESS;
    }

    /**
     * With a cap of 2, counts go 0 to 1 (fallback), 1 to 2 (fallback), and then 2 >= 2 gives
     * capExceededStatus and resets to 0. A cap of 0 never falls back.
     */
    private ConnectorRunStatus decide(Directory directory,
                                      ConnectorRunStatus fallbackStatus,
                                      ConnectorRunStatus capExceededStatus) {
        String connectorId = directory.getId();
        int consecutiveRounds = consecutiveFallbackRounds.getOrDefault(connectorId, 0);
        if (consecutiveRounds >= directory.getMaxConsecutiveAnomalousSyncRounds()) {
            consecutiveFallbackRounds.remove(connectorId);
            return capExceededStatus;
        }
        consecutiveFallbackRounds.put(connectorId, consecutiveRounds + 1);
        return fallbackStatus;
    }

    private boolean isAbnormalDrop(Directory directory,
                                   SyncState previous,
                                   int newUserCount,
                                   int newGroupCount,
                                   int newMembershipCount) {
        int thresholdPercent = directory.getAbnormalDropThresholdPercent();
        int userThresholdCount = directory.getAbnormalDropThresholdUserCount();
        int previousUserCount = previous.getUsers().size();
        // Users are checked against both the percent and the absolute threshold. Groups and
        // memberships are checked only against the percent.
        boolean userDropAbnormal = isAbnormalPercentDrop(previousUserCount, newUserCount, thresholdPercent)
                || isAbnormalCountDrop(previousUserCount, newUserCount, userThresholdCount);
        return userDropAbnormal
                || isAbnormalPercentDrop(previous.getGroups().size(), newGroupCount, thresholdPercent)
                || isAbnormalPercentDrop(previous.getMemberships().size(), newMembershipCount, thresholdPercent);
    }

    private boolean isAbnormalPercentDrop(int previousCount, int newCount, int thresholdPercent) {
        /* An increase in count is never abnormal. If we had no previous population, any number is normal.
           Otherwise we check if we dropped more than threshold percent. */
        if (previousCount > 0 && newCount < previousCount) {
            // Integer division truncates: 1000 down to 951 is 49, which gives 4 percent. The long
            // product avoids int overflow for counts above about 21 million.
            long dropPercent = 100L * (previousCount - newCount) / previousCount;
            // The check is strictly greater, so with a threshold of 4 a 4 percent drop is still
            // normal.
            return dropPercent > thresholdPercent;
        }
        return false;
    }

    /**
     * Like isAbnormalPercentDrop, but measures the absolute number of dropped counted entities instead of their
     * percentage of the previous count.
     *
     * <p>A threshold of zero disables the check. Otherwise we check if we dropped more than the set number of counted entities.</p>
     *
     * @param thresholdCount the largest number of dropped entities that does not trigger abnormal detection.
     *                       A threshold of zero disables the check
     */
    private boolean isAbnormalCountDrop(int previousCount, int newCount, int thresholdCount) {
        /* An increase in count is never abnormal, and neither is any count when there was no previous population. */
        if (thresholdCount > 0 && previousCount > 0 && newCount < previousCount) {
            // Strictly greater: with a threshold of 100, a drop from 500 to 400 is normal and a
            // drop to 399 is abnormal.
            return previousCount - newCount > thresholdCount;
        }
        return false;
    }
}
