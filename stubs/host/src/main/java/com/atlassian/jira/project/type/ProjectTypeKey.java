package com.atlassian.jira.project.type;

/** Stand-in for the issue tracker's project type key (e.g. "service_desk"). */
public final class ProjectTypeKey {
    private final String key;

    public ProjectTypeKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
