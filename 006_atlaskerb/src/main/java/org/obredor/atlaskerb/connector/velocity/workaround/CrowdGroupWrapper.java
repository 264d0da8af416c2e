/*
 * Passes a Crowd Group's name, directory id and active flag through to callers; the group is never
 * null-checked, so every getter needs a non-null group.
 */
package org.obredor.atlaskerb.connector.velocity.workaround;

import com.atlassian.crowd.model.group.Group;

public class CrowdGroupWrapper {
    private final Group group;

    public CrowdGroupWrapper(Group group) {
        this.group = group;
    }

    public String getName() {
        return group.getName();
    }

    public long getDirectoryId() {
        return group.getDirectoryId();
    }

    public boolean isActive() {
        return group.isActive();
    }
}
