/*
 * Carries the flags for a cleanup run: dry run, simulated cron date, and whether the run is a JSM
 * cleanup. CleanupLogAttributes extends it and always passes false for the JSM flag here.
 */
package org.obredor.atlaskerb.rest.resource.api.usercleanup.v1.jsoncreatorclasses;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public class RunAttributes
{
  /**
   * The no-arg constructor leaves all three flags false.
   */
  public RunAttributes()
  {}

  @JsonCreator
  public RunAttributes(
      @JsonProperty("dryRun") boolean dryRun,
      @JsonProperty("simulateCronDate") boolean simulateCronDate,
      @JsonProperty("jsmCleanup") boolean jsmCleanup
  )
  {
    this.dryRun = dryRun;
    this.simulateCronDate = simulateCronDate;
    this.jsmCleanup = jsmCleanup;
  }

  @JsonProperty
  public boolean isDryRun()
  {
    return dryRun;
  }

  @JsonProperty
  public boolean isSimulateCronDate()
  {
    return simulateCronDate;
  }

  /**
   * For a CleanupLogAttributes built by its creator, this returns false. That subclass keeps its
   * requested JSM value in its own field.
   */
  @JsonProperty
  public boolean isJsmCleanup() {
    return jsmCleanup;
  }

  private boolean dryRun;
  private boolean simulateCronDate;
  private boolean jsmCleanup;
}
