package com.atlassian.jira.permission;

/** Stand-in for the issue tracker's global permission keys. */
public final class GlobalPermissionKey {
    /**
     * Only two keys; the real class also defines USE and others.
     */
    public static final GlobalPermissionKey ADMINISTER = new GlobalPermissionKey("ADMINISTER");
    public static final GlobalPermissionKey SYSTEM_ADMIN = new GlobalPermissionKey("SYSTEM_ADMIN");

    private final String key;

    private GlobalPermissionKey(String key) {
        this.key = key;
    }

    @Override
    public String toString() {
        return key;
    }
}
