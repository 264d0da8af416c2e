/*
 * Extends the V1 user summary with the groups the user was and was not removed from, a set of
 * roles and a message. The JSON constructor passes username, email and lastLogin to the parent and
 * fixes the parent's three boolean flags to false. toUserSummaryV1 produces a plain parent-type
 * object for callers that need the V1 shape.
 */
package org.obredor.atlaskerb.rest.resource.api.usercleanup.v2.jsoncreatorclasses;

import java.util.Set;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.utils.CleanupMode;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.v1.jsoncreatorclasses.UserSummary;

public class UserSummaryV2 extends UserSummary {

  private String[] removedFromGroups;
  private String[] notRemovedFromGroups;
  /**
   * The set reference is kept as given, so changes made by whoever built it remain visible through
   * getRoles.
   */
  private Set<String> roles;
  private String message;

  public UserSummaryV2() {}

  @JsonCreator
  public UserSummaryV2(@JsonProperty("username") String username,
                       @JsonProperty("email") String email,
                       @JsonProperty("lastLogin") String lastLogin,
                       @JsonProperty("removedFromGroups") String[] removedFromGroups,
                       @JsonProperty("notRemovedFromGroups") String[] notRemovedFromGroups,
                       @JsonProperty("roles") Set<String> roles,
                       @JsonProperty("cleanupMode") CleanupMode cleanupMode,
                       @JsonProperty("message") String message) {
    // The three parent flags are always false on this path, whatever the JSON contains.
    super(username, email, lastLogin, false, false, false);
    this.removedFromGroups = removedFromGroups;
    this.notRemovedFromGroups = notRemovedFromGroups;
    this.roles = roles;
    this.message = message;
  }

  @JsonProperty
  public String[] getRemovedFromGroups() {
    return removedFromGroups;
  }

  public void setRemovedFromGroups(String[] removedFromGroups) {
    this.removedFromGroups = removedFromGroups;
  }

  @JsonProperty
  public String[] getNotRemovedFromGroups() {
    return notRemovedFromGroups;
  }

  public void setNotRemovedFromGroups(String[] notRemovedFromGroups) {
    this.notRemovedFromGroups = notRemovedFromGroups;
  }

  @JsonProperty
  public String getMessage() {
    return message;
  }

  @JsonProperty
  public Set<String> getRoles() {
    return roles;
  }

  public void setRoles(Set<String> roles) {
    this.roles = roles;
  }

  /**
   * Builds a new object from the username, email and last login alone, with the flags passed as
   * false. The group arrays, roles and message are not carried over.
   */
  public UserSummary toUserSummaryV1() {
    return new UserSummary(getUsername(), getEmail(), getLastLogin(), false, false, false);
  }
}
