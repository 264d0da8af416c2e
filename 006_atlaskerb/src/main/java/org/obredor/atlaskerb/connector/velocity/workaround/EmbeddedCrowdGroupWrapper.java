/*
 * Wraps a Crowd Group and adds type checks for the fields that only some Group subtypes carry:
 * locality from InternalDirectoryGroup and attributes from GroupWithAttributes.
 */
package org.obredor.atlaskerb.connector.velocity.workaround;

import com.atlassian.crowd.model.group.Group;
import com.atlassian.crowd.model.group.GroupWithAttributes;
import com.atlassian.crowd.model.group.InternalDirectoryGroup;

public class EmbeddedCrowdGroupWrapper {
    private final Group group;

    public EmbeddedCrowdGroupWrapper(Group group) {
        this.group = group;
    }

    public String getName() {
        return group.getName();
    }

    public long getDirectoryId() {
        return group.getDirectoryId();
    }

    /**
     * Any group that is not an InternalDirectoryGroup is reported as not local.
     */
    public boolean isLocal() {
        if(!(group instanceof InternalDirectoryGroup)) {
            return false;
        }
        return ((InternalDirectoryGroup)group).isLocal();
    }

    /**
     * The argument is the attribute key; the result is null when the group type carries no
     * attributes.
     */
    public String getValue(String value) {
        if(!(group instanceof GroupWithAttributes)) {
            return null;
        }
        return ((GroupWithAttributes)group).getValue(value);
    }
}
