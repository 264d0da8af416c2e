package org.obredor.atlaskerb.connector.model.crowdapi;

import java.util.ArrayList;
import java.util.List;

/**
 * The members of one group. The list is live and mutable.
 */
public class UserCollection {
    private final List<UserMember> users;

    public UserCollection() {
        this.users = new ArrayList<>();
    }

    public UserCollection(List<UserMember> users) {
        this.users = new ArrayList<>(users);
    }

    public List<UserMember> getUsers() {
        return users;
    }
}
