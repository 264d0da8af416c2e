package org.obredor.atlaskerb.connector.model.crowdapi;

import java.util.Objects;

/**
 * A member of a group, named by user name. Equal when the names are equal.
 */
public class UserMember {
    private String name;

    public UserMember() {
    }

    public UserMember(String name) {
        this.name = name;
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    @Override
    public boolean equals(Object o) {
        return o instanceof UserMember && Objects.equals(name, ((UserMember) o).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }
}
