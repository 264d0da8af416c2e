package com.atlassian.jira.icon;

/** Stand-in for the issue tracker's icon owner id. */
public final class IconOwningObjectId {
    private final String id;

    public IconOwningObjectId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
