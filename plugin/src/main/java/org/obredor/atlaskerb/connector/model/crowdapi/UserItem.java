package org.obredor.atlaskerb.connector.model.crowdapi;

import java.util.Objects;

/**
 * One user as a connector reads it from the cloud directory and as the Crowd API serves it. Two
 * items are equal when their names are equal.
 */
public class UserItem {

    /**
     * The kind of account in the cloud directory. Only Entra ID tells guests from members.
     */
    public enum UserType {
        MEMBER, GUEST;

        /**
         * "Guest" (any case) gives GUEST; "Member", null or any other value gives MEMBER.
         */
        public static UserType fromAzure(String userType) {
            return "guest".equalsIgnoreCase(userType) ? GUEST : MEMBER;
        }
    }

    private String firstName;
    private String lastName;
    private String displayName;
    private String email;
    private String key;
    private String name;
    private String fallbackName;
    private boolean active = true;
    private UserType userType = UserType.MEMBER;

    public UserItem() {
        // with default values
    }

    public static UserItem clone(UserItem other) {
        UserItem copy = new UserItem();
        copy.firstName = other.firstName;
        copy.lastName = other.lastName;
        copy.displayName = other.displayName;
        copy.email = other.email;
        copy.key = other.key;
        copy.name = other.name;
        copy.fallbackName = other.fallbackName;
        copy.active = other.active;
        copy.userType = other.userType;
        return copy;
    }

    public static UserItem cloneFromCrowdUser(com.atlassian.crowd.model.user.User crowdUser) {
        UserItem user = new UserItem();
        user.setName(crowdUser.getName());
        user.setFirstName(crowdUser.getFirstName());
        user.setLastName(crowdUser.getLastName());
        user.setDisplayName(crowdUser.getDisplayName());
        user.setEmail(crowdUser.getEmailAddress());
        user.setKey(crowdUser.getExternalId());
        user.setActive(crowdUser.isActive());
        return user;
    }

    public String getFirstName() { return firstName; }
    public void setFirstName(String firstName) { this.firstName = firstName; }
    public String getLastName() { return lastName; }
    public void setLastName(String lastName) { this.lastName = lastName; }
    public String getDisplayName() { return displayName; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    /**
     * The name to use instead when another user in the same fetch has the same name.
     */
    public String getFallbackName() { return fallbackName; }
    public void setFallbackName(String fallbackName) { this.fallbackName = fallbackName; }
    public boolean isActive() { return active; }
    public void setActive(boolean active) { this.active = active; }
    public UserType getUserType() { return userType; }
    public void setUserType(UserType userType) { this.userType = userType; }

    @Override
    public boolean equals(Object o) {
        return o instanceof UserItem && Objects.equals(name, ((UserItem) o).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }
}
