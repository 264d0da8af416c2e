/*
 * Turns a "cleanupMode" string from JSON into a CleanupMode value, falling back to USERS.
 */
package org.obredor.atlaskerb.rest.resource.api.usercleanup.v1.jsoncreatorclasses;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.utils.CleanupMode;

public class CleanupModeJson {
  public CleanupModeJson() {}

  @JsonCreator
  public CleanupModeJson(
      @JsonProperty("cleanupMode") String cleanupMode
  ) {
    // Only a string exactly equal to CleanupMode.JSM.toString() selects JSM. Null, unknown values
    // and different letter case all become USERS.
    if (CleanupMode.JSM.toString().equals(cleanupMode)) {
      this.cleanupMode = CleanupMode.JSM;
    } else {
      this.cleanupMode = CleanupMode.USERS;
    }
  }

  @JsonProperty
  public CleanupMode getCleanupMode() {
    return cleanupMode;
  }

  private CleanupMode cleanupMode;

}
