package com.atlassian.crowd.model.group;

/** Stand-in for the host's directory model API: GroupTemplate. */
public class GroupTemplate implements Group {
    private final String name;
    private long directoryId;
    private final GroupType type;
    private boolean active = true;
    private String description;
    private String externalId;

    public GroupTemplate(String name, long directoryId, GroupType type) {
        this.name = name;
        this.directoryId = directoryId;
        this.type = type;
    }

    public GroupTemplate(String name, long directoryId) {
        this(name, directoryId, GroupType.GROUP);
    }

    public GroupTemplate(Group group) {
        this(group.getName(), group.getDirectoryId(), group.getType());
        active = group.isActive();
        description = group.getDescription();
        externalId = group.getExternalId();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public long getDirectoryId() {
        return directoryId;
    }

    public void setDirectoryId(long directoryId) {
        this.directoryId = directoryId;
    }

    /**
     * Orders by name ignoring case; no equals or hashCode is defined, so templates are equal only
     * when identical, unlike the Crowd class.
     */
    @Override
    public int compareTo(com.atlassian.crowd.embedded.api.Group other) {
        return name.compareToIgnoreCase(other.getName());
    }

    @Override
    public GroupType getType() {
        return type;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }
}
