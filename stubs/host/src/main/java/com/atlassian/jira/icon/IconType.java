package com.atlassian.jira.icon;

/** Stand-in for the issue tracker's icon type. */
public final class IconType {
    public static final IconType USER_ICON_TYPE = new IconType("user");

    private final String key;

    private IconType(String key) {
        this.key = key;
    }

    @Override
    public String toString() {
        return key;
    }
}
