/*
 * Immutable record of one managed group as evaluated for a user: its name, whether the IdP lists
 * the user in it, whether the group exists, and whether the user already belongs to it.
 * GroupEvaluation compares idpGroupMember with userInGroup to decide adds and removes.
 */
package org.obredor.atlaskerb.identityproviders;

public class GroupResult {

    private final String name;
    private final boolean idpGroupMember;
    private final boolean existingGroup;
    private final boolean userInGroup;

    public GroupResult(String name, boolean idpGroupMember, boolean existingGroup, boolean userInGroup) {
        this.name = name;
        this.idpGroupMember = idpGroupMember;
        this.existingGroup = existingGroup;
        this.userInGroup = userInGroup;
    }

    public String getName() {
        return name;
    }

    public boolean isIdpGroupMember() {
        return idpGroupMember;
    }

    public boolean isExistingGroup() {
        return existingGroup;
    }

    public boolean isUserInGroup() {
        return userInGroup;
    }

    @Override
    public String toString() {
        return "GroupResult{" +
                "name='" + name + '\'' +
                ", idpGroupMember=" + idpGroupMember +
                ", existingGroup=" + existingGroup +
                ", userInGroup=" + userInGroup +
                '}';
    }
}
