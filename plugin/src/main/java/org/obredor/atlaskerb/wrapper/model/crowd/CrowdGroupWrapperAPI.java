package org.obredor.atlaskerb.wrapper.model.crowd;

import javax.annotation.Nullable;

/**
 * Abstraction layer that is supposed to hide certain Crowd group details that can change between versions.
 */
public interface CrowdGroupWrapperAPI {
    String getName();

    long getDirectoryId();

    String getUrlEncodedName();

    boolean isLocal();

    String getValue(String name);

    /**
     * May return null, so callers must handle groups without an external id.
     */
    @Nullable
    String getExternalId();

    boolean isActive();
}
