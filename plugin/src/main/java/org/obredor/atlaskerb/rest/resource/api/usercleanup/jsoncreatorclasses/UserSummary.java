/*
 * Holds one user's summary as a Jackson-mapped value. The @JsonCreator constructor fills it from
 * the JSON keys username, email, lastLogin, isLicensedGroupMember, isActive and isInGroup, and the
 * annotated getters write it back out. After construction, setters can change the last login and
 * the three flags, but username and email can only be set through the constructor.
 */
package org.obredor.atlaskerb.rest.resource.api.usercleanup.jsoncreatorclasses;

import obredor.shaded.com.fasterxml.jackson.annotation.JsonCreator;
import obredor.shaded.com.fasterxml.jackson.annotation.JsonProperty;

public class UserSummary {
    private String username;
    private String email;
    private String lastLogin;
    private boolean isLicensedGroupMember;
    private boolean isActive;
    private boolean isInGroup;

    /**
     * Default constructor
     */
    public UserSummary()
    {
    }

    /**
     * Jackson builds instances through this constructor and matches each parameter to its JSON
     * key. Under Jackson's default settings, a key missing from the input leaves the String null
     * or the boolean false.
     */
    @JsonCreator
    public UserSummary(
            @JsonProperty("username") String username,
            @JsonProperty("email") String email,
            @JsonProperty("lastLogin") String lastLogin,
            @JsonProperty("isLicensedGroupMember") boolean isLicensedGroupMember,
            @JsonProperty("isActive") boolean isActive,
            @JsonProperty("isInGroup") boolean isInGroup) {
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
        // Never returns null, so a null last login is written out as "lastLogin": "" rather than
        // as a JSON null.
        return lastLogin != null ? lastLogin : "";
    }

    @JsonProperty
    public boolean getIsLicensedGroupMember() {
        return isLicensedGroupMember;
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

    @JsonProperty
    public boolean isInGroup() {
        return isInGroup;
    }

    public void setInGroup(boolean inGroup) {
        isInGroup = inGroup;
    }
}
