/*
 * Callback given one GroupItem per call; NOOP ignores every group.
 */
package org.obredor.atlaskerb.connector.api;

import org.obredor.atlaskerb.connector.model.crowdapi.GroupItem;

public interface GroupHandler {

    GroupHandler NOOP = gi -> {};

    void handleGroup(GroupItem group);
}
