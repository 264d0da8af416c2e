/*
 * Adapts a Crowd Directory, which may be null, to the plugin's directory interface, with a fixed
 * fallback for each getter when no directory is wrapped: -1 for the id, null for text, false for
 * flags and an empty map for attributes. Writability is not read from the directory but fixed when
 * the wrapper is built.
 */
package org.obredor.atlaskerb.wrapper.crowd;

import com.atlassian.crowd.embedded.api.Directory;

import java.util.HashMap;
import java.util.Map;

import org.obredor.atlaskerb.wrapper.model.crowd.CrowdDirectoryWrapperAPI;

public class CrowdDirectoryWrapper implements CrowdDirectoryWrapperAPI {

    private final Directory directory;

    /**
     * Set by the caller, false with the one-argument constructor; it is reported only when a
     * directory is present, so a null directory is never writable.
     */
    private final boolean isWritable;

    public CrowdDirectoryWrapper(final Directory crowdDir) {
        this.directory = crowdDir;
        this.isWritable = false;
    }

    public CrowdDirectoryWrapper(final Directory crowdDir, final boolean isWritable) {
        this.directory = crowdDir;
        this.isWritable = isWritable;
    }

    @Override
    public boolean exists() {
        return directory != null;
    }

    @Override
    public long getId() {
        if (directory == null) {
            return -1L;
        }
        return directory.getId();
    }

    @Override
    public String getName() {
        if (directory == null) {
            return null;
        }
        return directory.getName();
    }

    @Override
    public String getDescription() {
        if (directory == null) {
            return null;
        }
        return directory.getDescription();
    }

    @Override
    public String getType() {
        if (directory == null) {
            return null;
        }
        return directory.getType().name();
    }

    /**
     * Returns a new HashMap built from the directory's attributes, so callers can change the
     * result without touching the directory's own map.
     */
    @Override
    public Map<String, String> getAttributes() {
        if (directory == null) {
            return new HashMap<>();
        }
        return new HashMap<>(directory.getAttributes());
    }

    @Override
    public boolean isActive() {
        if (directory == null) {
            return false;
        }
        return directory.isActive();
    }

    @Override
    public boolean isWritable() {
        if (directory == null) {
            return false;
        }
        return isWritable;
    }

    /**
     * With no directory this returns an empty string, unlike the other text getters, which return
     * null; with a directory, a missing key gives whatever the directory's attribute map returns
     * for it.
     */
    @Override
    public String getAttribute(final String key) {
        if (directory == null) {
            return "";
        }
        return directory.getAttributes().get(key);
    }
}
