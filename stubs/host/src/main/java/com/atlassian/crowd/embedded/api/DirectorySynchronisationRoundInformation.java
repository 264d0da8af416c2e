/*
 * Unlike the library's round, this stub records no duration.
 */
package com.atlassian.crowd.embedded.api;

/** Stand-in for the host's embedded directory API: DirectorySynchronisationRoundInformation. */
public final class DirectorySynchronisationRoundInformation {
    private final long startTime;
    private final String statusKey;

    public DirectorySynchronisationRoundInformation(long startTime, String statusKey) {
        this.startTime = startTime;
        this.statusKey = statusKey;
    }

    public long getStartTime() {
        return startTime;
    }

    public String getStatusKey() {
        return statusKey;
    }
}
