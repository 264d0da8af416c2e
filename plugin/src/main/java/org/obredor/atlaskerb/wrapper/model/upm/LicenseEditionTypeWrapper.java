package org.obredor.atlaskerb.wrapper.model.upm;

/**
 * Plugin-owned edition types returned by getEditionType in place of a UPM type, so callers need no
 * UPM enum.
 */
public enum LicenseEditionTypeWrapper {
    /**
     * This edition type indicates that the plugin is licensed based on the number of users that have a specific role
     * (or permission). For example, JIRA licenses its applications based on user accounts that have the JIRA role.
     */
    USER_COUNT,
    /**
     * A license based on the number of users assigned to a given role (or permission). For example, Crucible licenses
     * based on the number of users with the Commit role.
     */
    ROLE_COUNT,
    /**
     * A license based on the number of remote agents allowed on the licenseholder's server. For example, Bamboo
     * licenses on the number of remote agents.
     */
    REMOTE_AGENT_COUNT;
}
