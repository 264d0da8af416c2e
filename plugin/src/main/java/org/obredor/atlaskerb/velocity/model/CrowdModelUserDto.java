/*
 * Holds a snapshot of a Crowd user's name, display name, email address, directory id and active
 * flag, copied once by from(User). Group names are not read from the user; callers add them one at
 * a time through addGroup after construction.
 */
package org.obredor.atlaskerb.velocity.model;

import com.atlassian.crowd.model.user.User;

import java.util.ArrayList;
import java.util.List;

/**
 * Velocity friendly DTO for a Crowd user, with the groups found for it.
 */
public class CrowdModelUserDto {

    private final String username;
    private final String displayName;
    private final String emailAddress;
    private final long directoryId;
    private final boolean active;
    /**
     * Starts empty. getGroups returns this same list, so changes made through it or through
     * addGroup are seen by every later reader.
     */
    private final List<String> groups = new ArrayList<>();

    private CrowdModelUserDto(String username, String displayName, String emailAddress, long directoryId, boolean active) {
        this.username = username;
        this.displayName = displayName;
        this.emailAddress = emailAddress;
        this.directoryId = directoryId;
        this.active = active;
    }

    /**
     * Reads the five properties at call time. Later changes to the User do not reach this object.
     */
    public static CrowdModelUserDto from(User user) {
        return new CrowdModelUserDto(user.getName(), user.getDisplayName(), user.getEmailAddress(), user.getDirectoryId(), user.isActive());
    }

    public String getUsername() { return username; }
    public String getDisplayName() { return displayName; }
    public String getEmailAddress() { return emailAddress; }
    public long getDirectoryId() { return directoryId; }
    public boolean isActive() { return active; }
    public List<String> getGroups() { return groups; }

    public void addGroup(String group) {
        groups.add(group);
    }
}
