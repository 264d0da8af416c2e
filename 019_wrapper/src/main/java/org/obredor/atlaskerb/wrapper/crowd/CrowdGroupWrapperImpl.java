/*
 * Adapts a Crowd Group to the plugin's group interface. Name, directory id and active flag pass
 * straight through. The local flag and attribute lookups are answered only when the group's
 * runtime type supports them.
 */
package org.obredor.atlaskerb.wrapper.crowd;

import com.atlassian.crowd.model.group.Group;
import com.atlassian.crowd.model.group.GroupWithAttributes;
import com.atlassian.crowd.model.group.InternalDirectoryGroup;

import org.jetbrains.annotations.Nullable;
import org.obredor.atlaskerb.wrapper.model.crowd.CrowdGroupWrapper;

public class CrowdGroupWrapperImpl implements CrowdGroupWrapper {

    /**
     * Never null-checked, so the constructor must receive a non-null group.
     */
    private final Group group;

    public CrowdGroupWrapperImpl(Group group) {
        this.group = group;
    }

    @Override
    public String getName() {
        return group.getName();
    }

    @Override
    public long getDirectoryId() {
        return group.getDirectoryId();
    }

    @Override
    public boolean isLocal() {
        // A group that is not an InternalDirectoryGroup reports false rather than failing the
        // cast.
        if (!(group instanceof InternalDirectoryGroup)) {
            return false;
        }

        return ((InternalDirectoryGroup) group).isLocal();
    }

    @Override
    public String getValue(String value) {
        // Attribute lookup needs GroupWithAttributes; any other group type yields null for every
        // key.
        if (!(group instanceof GroupWithAttributes)) {
            return null;
        }

        return ((GroupWithAttributes) group).getValue(value);
    }

    @Override
    public boolean isActive() {
        return group.isActive();
    }

    @Nullable
    @Override
    public String getExternalId() {
        // Always null; the wrapped group is not consulted.
        return null;
    }

}
