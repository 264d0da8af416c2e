package com.atlassian.crowd.directory;

import com.atlassian.crowd.embedded.api.Directory;

/** Stand-in for the host's directory API: SynchronisableDirectoryProperties. */
public final class SynchronisableDirectoryProperties {
    private SynchronisableDirectoryProperties() {
    }

    /** When a directory refreshes a user's group memberships after the user logs in. */
    public enum SyncGroupMembershipsAfterAuth {
        NEVER, WHEN_CREATED, ALWAYS;

        /** Directory attribute holding the mode. */
        public static final String ATTRIBUTE = "crowd.sync.group.membership.after.successful.user.auth.enabled";

        public static SyncGroupMembershipsAfterAuth forDirectory(Directory directory) {
            String value = directory.getAttributes() == null ? null : directory.getAttributes().get(ATTRIBUTE);
            if ("true".equalsIgnoreCase(value) || "always".equalsIgnoreCase(value)) {
                return ALWAYS;
            }
            if ("only_when_first_created".equalsIgnoreCase(value)) {
                return WHEN_CREATED;
            }
            return NEVER;
        }
    }
}
