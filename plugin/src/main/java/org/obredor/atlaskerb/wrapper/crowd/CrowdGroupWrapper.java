/*
 * Exposes a Crowd group through the plugin's group interface, adding a URL-encoded name and a
 * local-versus-remote test whose answer depends on which Crowd group subtype is wrapped. Attribute
 * lookups return null for groups that carry no attributes.
 */
package org.obredor.atlaskerb.wrapper.crowd;

import com.atlassian.crowd.model.group.Group;
import com.atlassian.crowd.model.group.GroupWithAttributes;
import com.atlassian.crowd.model.group.InternalDirectoryGroup;

import java.io.UnsupportedEncodingException;

import org.jetbrains.annotations.Nullable;
import org.obredor.atlaskerb.utils.HttpUrlUtils;
import org.obredor.atlaskerb.wrapper.model.crowd.CrowdGroupWrapperAPI;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CrowdGroupWrapper implements CrowdGroupWrapperAPI {

    private final Group group;

    private final Logger log = LoggerFactory.getLogger(CrowdGroupWrapper.class);

    public CrowdGroupWrapper(final Group group) {
        this.group = group;
    }

    @Override
    public String getName() {
        return group.getName();
    }

    /**
     * If encoding throws, the raw name is logged and returned instead, so callers get an unencoded
     * name rather than an exception.
     */
    @Override
    public String getUrlEncodedName() {
        try {
            return HttpUrlUtils.urlEncode(group.getName());
        } catch (UnsupportedEncodingException e) {
            log.warn("Unable to urlEncode group name: {}", group.getName());
            return group.getName();
        }
    }

    @Override
    public long getDirectoryId() {
        return group.getDirectoryId();
    }

    /**
     * InternalDirectoryGroup is tested first, so a group of both types uses its own local flag. An
     * attributed group counts as local only when it has no ksso.scim.id value, and any other group
     * is treated as not local.
     */
    @Override
    public boolean isLocal() {
        if (group instanceof InternalDirectoryGroup) {
            return ((InternalDirectoryGroup) group).isLocal();
        } else if (group instanceof GroupWithAttributes) {
            return ((GroupWithAttributes) group).getValue("ksso.scim.id") == null;
        }
        return false;
    }

    @Override
    public String getValue(final String name) {
        if (!(group instanceof GroupWithAttributes)) {
            return null;
        }
        return ((GroupWithAttributes) group).getValue(name);
    }

    @Override
    @Nullable
    public String getExternalId() {
        return group.getExternalId();
    }

    @Override
    public boolean isActive() {
        return group.isActive();
    }
}
