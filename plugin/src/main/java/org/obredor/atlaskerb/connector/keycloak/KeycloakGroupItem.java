/*
 * A merged view of Keycloak groups whose names match up to case: it copies one GroupItem's fields
 * and collects the ids of the other same-named groups, so members can be fetched from all of them.
 */
package org.obredor.atlaskerb.connector.keycloak;

import java.util.ArrayList;
import java.util.List;

import org.obredor.atlaskerb.connector.model.crowdapi.GroupItem;

public class KeycloakGroupItem extends GroupItem {
    private final List<String> relatedGroupIds = new ArrayList<>();

    public KeycloakGroupItem(GroupItem item) {
        setActive(item.isActive());
        setDescription(item.getDescription());
        setId(item.getId());
        setName(item.getName());
        setType(item.getType());
    }

    public List<String> getRelatedGroupIds() {
        return relatedGroupIds;
    }

    public void addRelatedGroupId(String id) {
        relatedGroupIds.add(id);
    }
}
