/*
 * Holds the user, group names and action for a request about a single user. Jackson fills it
 * either through the annotated constructor or through the no-argument constructor and setters.
 * Each value is stored exactly as received, with no null checks.
 */
package org.obredor.atlaskerb.rest.resource.api.usercleanup.v2.jsoncreatorclasses;

import java.util.List;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public class ExecuteSingleUserAttributesV2 {

  private String user;
  private List<String> groups;
  private String action;

  public ExecuteSingleUserAttributesV2() {}

  @JsonCreator
  public ExecuteSingleUserAttributesV2(@JsonProperty("user") String user,
                                        @JsonProperty("groups") List<String> groups,
                                        @JsonProperty("action") String action) {
    this.user = user;
    // The list reference is kept rather than copied, so later changes to the caller's list show
    // through getGroups.
    this.groups = groups;
    this.action = action;
  }

  @JsonProperty
  public String getUser() {
    return user;
  }

  @JsonProperty
  public List<String> getGroups() {
    return groups;
  }

  @JsonProperty
  public String getAction() {
    return action;
  }

  @JsonProperty
  public void setUser(String user) {
    this.user = user;
  }

  @JsonProperty
  public void setGroups(List<String> groups) {
    this.groups = groups;
  }

  @JsonProperty
  public void setAction(String action) {
    this.action = action;
  }

}
