package org.obredor.atlaskerb.wrapper.model.crowd;

import java.util.Map;

/**
 * Abstraction layer that is supposed to hide certain Crowd directory details that can change between versions.
 */
public interface CrowdDirectoryWrapperAPI {
    /**
     * Attributes come as a string-to-string map; exists reports whether a directory stands behind
     * this wrapper.
     */
    boolean exists();

    long getId();

    String getName();

    String getDescription();

    String getType();

    Map<String, String> getAttributes();

    boolean isActive();

    boolean isWritable();

    String getAttribute(String key);
}
