/*
 * Carries a single flag telling whether a cleanup status request concerns JSM cleanup.
 */
package org.obredor.atlaskerb.rest.resource.api.usercleanup.v1.jsoncreatorclasses;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public class CleanupExecuteStatusAttributes {
  public CleanupExecuteStatusAttributes() {}

  @JsonCreator
  public CleanupExecuteStatusAttributes(
      @JsonProperty("isJsmCleanup") boolean isJsmCleanup
  ) {
    this.isJsmCleanup = isJsmCleanup;
  }

  @JsonProperty("isJsmCleanup")
  public boolean getJsmCleanup() {
    return isJsmCleanup;
  }

  private boolean isJsmCleanup;

  /**
   * The getter and this setter are both bound to the JSON key "isJsmCleanup", even though the
   * getter is named getJsmCleanup.
   */
  @JsonProperty("isJsmCleanup")
  public void setIsJsmCleanup(boolean val) {
    isJsmCleanup = val;
  }

}
