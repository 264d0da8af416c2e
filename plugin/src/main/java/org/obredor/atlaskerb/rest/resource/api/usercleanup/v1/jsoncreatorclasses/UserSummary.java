/*
 * Describes one user listed in a cleanup result: name, email, last login as text, and flags for
 * licensed-group membership, active state and group membership. Jackson reads it through the
 * annotated constructor and writes it through the annotated getters. The plain setters let code
 * adjust the flags and the login after construction.
 */
package org.obredor.atlaskerb.rest.resource.api.usercleanup.v1.jsoncreatorclasses;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public class UserSummary {

    private String username;
    private String email;
    private String lastLogin;
    private boolean isLicensedGroupMember;
    private boolean isActive;
    private boolean isInGroup;

    public UserSummary() { }

    @JsonCreator
    public UserSummary(
            @JsonProperty("username") String username,
            @JsonProperty("email") String email,
            @JsonProperty("lastLogin") String lastLogin,
            @JsonProperty("isLicensedGroupMember") boolean isLicensedGroupMember,
            @JsonProperty("isActive") boolean isActive,
            @JsonProperty("isInGroup") boolean isInGroup
    ) {
        this.username = username;
        this.email = email;
        this.lastLogin = lastLogin;
        this.isLicensedGroupMember = isLicensedGroupMember;
        this.isActive = isActive;
        this.isInGroup = isInGroup;
    }

    @JsonProperty
    public String getUsername() {
        return username;
    }

    @JsonProperty
    public String getEmail() {
        return email;
    }

    @JsonProperty
    public String getLastLogin() {
        // A null lastLogin is reported as an empty string, so callers and JSON output never see
        // null here.
        return lastLogin != null ? lastLogin : "";
    }

    /**
     * Named getIs... so the written property keeps the isLicensedGroupMember name that the
     * constructor reads.
     */
    @JsonProperty
    public boolean getIsLicensedGroupMember() {
        return this.isLicensedGroupMember;
    }

    public void setIsLicensedGroupMember(boolean isLicensedGroupMember) {
        this.isLicensedGroupMember = isLicensedGroupMember;
    }

    @JsonProperty
    public boolean getIsActive() {
        return isActive;
    }

    public void setIsActive(boolean isActive) {
        this.isActive = isActive;
    }

    public void setLastLogin(String lastLogin) {
        this.lastLogin = lastLogin;
    }

    /**
     * Being an "is" getter without an explicit name, this is written by Jackson as inGroup, while
     * the constructor reads isInGroup.
     */
    @JsonProperty
    public boolean isInGroup() {
        return isInGroup;
    }

    public void setInGroup(boolean inGroup) {
        isInGroup = inGroup;
    }
}
