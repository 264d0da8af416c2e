/*
 * Holds one snapshot of the users, groups and memberships fetched for a connector, tagged with a
 * correlation id that ties it to one sync round; SyncAnomalyGuard compares these set sizes with a
 * new round's counts.
 */
package org.obredor.atlaskerb.connector.crowdserver;

import java.util.Set;

import org.obredor.atlaskerb.connector.model.crowdapi.GroupItem;
import org.obredor.atlaskerb.connector.model.crowdapi.MembershipItem;
import org.obredor.atlaskerb.connector.model.crowdapi.UserItem;

/**
 * Holds the populations fetched during a full sync round for a connected directory
 */
public class SyncState {

    /**
     * Compared by SyncStateRegistry.getState against the id derived for the current round, so a
     * snapshot from another round is not returned there.
     */
    private final long correlationId;
    private final Set<UserItem> users;
    private final Set<GroupItem> groups;
    private final Set<MembershipItem> memberships;

    public SyncState(long correlationId, Set<UserItem> users, Set<GroupItem> groups, Set<MembershipItem> memberships) {
        this.correlationId = correlationId;
        this.users = users;
        this.groups = groups;
        this.memberships = memberships;
    }

    public Set<UserItem> getUsers() {
        return users;
    }

    public Set<GroupItem> getGroups() {
        return groups;
    }

    public Set<MembershipItem> getMemberships() {
        return memberships;
    }

    public long getCorrelationId() {
        return correlationId;
    }
}
