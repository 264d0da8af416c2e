/*
 * Carries the options for fetching cleanup logs: how many runs to return, whether to include all
 * logs and users, and a JSM flag. The dry-run and simulate-date flags come from RunAttributes.
 */
package org.obredor.atlaskerb.rest.resource.api.usercleanup.v1.jsoncreatorclasses;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public class CleanupLogAttributes extends RunAttributes
{
  public CleanupLogAttributes() {}

  @JsonCreator
  public CleanupLogAttributes(
      @JsonProperty("nofRunsToFetch") int nofRunsToFetch,
      @JsonProperty("dryRun") boolean dryRun,
      @JsonProperty("simulateCronDate") boolean simulateCronDate,
      @JsonProperty("includeAllLogs") boolean includeAllLogs,
      @JsonProperty("jsmCleanup") boolean jsmCleanup,
      @JsonProperty("includeUsers") boolean includeUsers
  ) {
    //The parent's jsmCleanup flag is always false; this class keeps its own jsmCleanup value
    super(dryRun, simulateCronDate, false);
    this.nofRunsToFetch = nofRunsToFetch;
    this.includeAllLogs = includeAllLogs;
    this.jsmCleanup = jsmCleanup;
    this.includeUsers = includeUsers;
  }

  @JsonProperty
  public int getNofRunsToFetch() {
    return nofRunsToFetch;
  }

  @JsonProperty
  public boolean getIncludeAllLogs() {
    return includeAllLogs;
  }

  /**
   * This returns the subclass's own field. The inherited isJsmCleanup() reads the parent's field,
   * which the creator always sets to false, so the two can differ.
   */
  @JsonProperty
  public boolean getJsmCleanup() {
    return jsmCleanup;
  }

  private int nofRunsToFetch;
  private boolean includeAllLogs;
  private boolean jsmCleanup;
  private boolean includeUsers;

  /**
   * includeUsers can be set by the creator's "includeUsers" key or by this setter. The no-arg
   * constructor leaves it false.
   */
  public boolean isIncludeUsers()
  {
    return includeUsers;
  }

  public void setIncludeUsers(boolean includeUsers)
  {
    this.includeUsers = includeUsers;
  }

}
