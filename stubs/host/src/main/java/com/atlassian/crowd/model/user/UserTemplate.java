package com.atlassian.crowd.model.user;

/** Stand-in for the host's directory model API: UserTemplate. */
public class UserTemplate implements User {
    private String name;
    private long directoryId;
    private boolean active = true;
    private String emailAddress;
    private String displayName;
    private String firstName;
    private String lastName;
    private String externalId;

    public UserTemplate(String name, long directoryId) {
        this.name = name;
        this.directoryId = directoryId;
    }

    public UserTemplate(com.atlassian.crowd.embedded.api.User user) {
        this(user.getName(), user.getDirectoryId());
        active = user.isActive();
        emailAddress = user.getEmailAddress();
        displayName = user.getDisplayName();
        if (user instanceof User) {
            firstName = ((User) user).getFirstName();
            lastName = ((User) user).getLastName();
            externalId = ((User) user).getExternalId();
        }
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public long getDirectoryId() {
        return directoryId;
    }

    public void setDirectoryId(long directoryId) {
        this.directoryId = directoryId;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    @Override
    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    @Override
    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    /**
     * Orders by name ignoring case; no equals or hashCode is defined, so two templates count as
     * equal only when they are the same object, unlike the Crowd class.
     */
    @Override
    public int compareTo(com.atlassian.crowd.embedded.api.User other) {
        return name.compareToIgnoreCase(other.getName());
    }

    @Override
    public String toString() {
        return name + " (directory " + directoryId + ")";
    }
}
