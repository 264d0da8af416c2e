package org.obredor.atlaskerb.rest.resource.api.usercleanup.jsoncreatorclasses;

import obredor.shaded.com.fasterxml.jackson.annotation.JsonCreator;
import obredor.shaded.com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Request attributes naming one user and, optionally, a group. With a group the user's membership of it
 * is switched; without one the user's active state is switched.
 */
public class ExecuteSingleUserAttributes {
    private String user;
    private String group;

    public ExecuteSingleUserAttributes() {

    }

    @JsonCreator
    public ExecuteSingleUserAttributes(@JsonProperty("user") String user, @JsonProperty("group") String group) {
        this.user = user;
        this.group = group;
    }

    @JsonProperty
    public String getUser() {
        return user;
    }

    @JsonProperty
    public String getGroup() {
        return group;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setGroup(String group) {
        this.group = group;
    }
}
