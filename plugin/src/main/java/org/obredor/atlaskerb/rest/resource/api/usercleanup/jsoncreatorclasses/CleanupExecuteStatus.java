/*
 * Carries a cleanup status, an array of past run results and the id of the latest run, mapped to
 * and from JSON by the property names on the constructor and getters.
 */
package org.obredor.atlaskerb.rest.resource.api.usercleanup.jsoncreatorclasses;

import obredor.shaded.com.fasterxml.jackson.annotation.JsonCreator;
import obredor.shaded.com.fasterxml.jackson.annotation.JsonProperty;

import org.obredor.atlaskerb.cleanup.InactiveUserCleaner;

public class CleanupExecuteStatus {
    private InactiveUserCleaner.CleanupStatus executeStatus;
    private UserCleanupResult[] lastRuns;
    private String lastRunId;

    public CleanupExecuteStatus() {

    }

    @JsonCreator
    public CleanupExecuteStatus(@JsonProperty("executeStatus") InactiveUserCleaner.CleanupStatus executeStatus,
                                @JsonProperty("lastRuns") UserCleanupResult[] lastRuns,
                                @JsonProperty("lastRunId") String lastRunId) {
        this.executeStatus = executeStatus;
        this.lastRuns = lastRuns;
        this.lastRunId = lastRunId;
    }

    @JsonProperty("executeStatus")
    public InactiveUserCleaner.CleanupStatus getExecuteStatus() {
        return executeStatus;
    }

    @JsonProperty("lastRunId")
    public String getLastRunId() {
        return lastRunId;
    }

    /**
     * Compares executeStatus alone, so two instances with different lastRuns or lastRunId are
     * equal when their statuses match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CleanupExecuteStatus that = (CleanupExecuteStatus) o;
        return executeStatus != null ? executeStatus.equals(that.executeStatus) : that.executeStatus == null;
    }

    /**
     * Matches equals by hashing only executeStatus: its hash times 31, or 0 when the status is
     * null.
     */
    @Override
    public int hashCode() {
        int result = executeStatus != null ? executeStatus.hashCode() : 0;
        result = 31 * result;
        return result;
    }

    @JsonProperty("lastRuns")
    public UserCleanupResult[] getLastRuns() {
        return lastRuns;
    }

}
