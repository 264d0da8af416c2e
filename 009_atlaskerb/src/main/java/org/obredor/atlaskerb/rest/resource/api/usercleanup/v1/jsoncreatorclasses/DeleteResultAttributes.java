/*
 * Names a cleanup result to delete by its file id and result type, and flags whether it belongs to
 * JSM cleanup.
 */
package org.obredor.atlaskerb.rest.resource.api.usercleanup.v1.jsoncreatorclasses;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.utils.CleanupResultType;

public class DeleteResultAttributes {
  public DeleteResultAttributes() {}

  /**
   * The boolean is read from the JSON key "jsmCleanup", not "isJsmCleanup". The no-arg constructor
   * leaves filenameId and cleanupResultType null and the flag false.
   */
  @JsonCreator
  public DeleteResultAttributes(
      @JsonProperty("filenameId") String filenameId,
      @JsonProperty("cleanupResultType") CleanupResultType cleanupResultType,
      @JsonProperty("jsmCleanup") boolean isJsmCleanup
  ) {
    this.filenameId = filenameId;
    this.cleanupResultType = cleanupResultType;
    this.isJsmCleanup = isJsmCleanup;
  }

  @JsonProperty
  public String getFilenameId() {
    return filenameId;
  }

  @JsonProperty
  public CleanupResultType getCleanupResultType() { return cleanupResultType; }

  @JsonProperty
  public boolean isJsmCleanup() { return isJsmCleanup; }

  private String filenameId;
  private CleanupResultType cleanupResultType;
  private boolean isJsmCleanup;

}
