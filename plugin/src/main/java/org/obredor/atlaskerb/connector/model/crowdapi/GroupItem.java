package org.obredor.atlaskerb.connector.model.crowdapi;

import java.util.Objects;

/**
 * One group as a connector reads it and the Crowd API serves it. The id is the cloud directory's
 * own key; two items are equal when id and name are equal.
 */
public class GroupItem {
    private String name;
    private String description;
    private String id;
    private String type = "GROUP";
    private boolean active = true;

    public GroupItem() {
        // with default values
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public boolean isActive() { return active; }
    public void setActive(boolean active) { this.active = active; }

    @Override
    public boolean equals(Object o) {
        return o instanceof GroupItem && Objects.equals(id, ((GroupItem) o).id) && Objects.equals(name, ((GroupItem) o).name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name);
    }
}
