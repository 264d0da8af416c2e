/*
 * Holds a cleanup execution status, a typed array of recent runs and the id of the last run, in a
 * form Jackson can read and write through the annotated constructor and getters.
 */
package org.obredor.atlaskerb.rest.resource.api.usercleanup.v1.jsoncreatorclasses;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.obredor.atlaskerb.usercleanup.CleanupStatus;

public class CleanupExecuteStatus<R> {

  public CleanupExecuteStatus () {}

  @JsonCreator
  public CleanupExecuteStatus(
      @JsonProperty("executeStatus") CleanupStatus executeStatus,
      @JsonProperty("lastRuns") R[] lastRuns,
      @JsonProperty("lastRunId") String lastRunId
      ) {
    this.executeStatus = executeStatus;
    this.lastRuns = lastRuns;
    this.lastRunId = lastRunId;
  }

  @JsonProperty("executeStatus")
  public CleanupStatus getExecuteStatus() {
    return executeStatus;
  }

  @JsonProperty("lastRunId")
  public String getLastRunId() {
    return lastRunId;
  }

  private CleanupStatus executeStatus;
  private R[] lastRuns;
  private String lastRunId;


  /**
   * Only executeStatus takes part in equality. Two instances with different lastRuns or lastRunId
   * compare equal when their statuses match, and two null statuses also match.
   */
  @Override public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    CleanupExecuteStatus that = (CleanupExecuteStatus) o;

    return executeStatus != null ? executeStatus.equals(that.executeStatus) : that.executeStatus == null;

  }

  /**
   * The hash uses only executeStatus, which keeps it consistent with equals. It is 31 times the
   * status hash, or 0 when the status is null.
   */
  @Override public int hashCode() {
    int result = executeStatus != null ? executeStatus.hashCode() : 0;
    result = 31 * result ;
    return result;
  }

  @JsonProperty("lastRuns")
  public R[] getLastRuns() {
    return lastRuns;
  }
}
