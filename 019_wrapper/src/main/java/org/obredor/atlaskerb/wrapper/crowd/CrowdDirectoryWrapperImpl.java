/*
 * Wraps a Crowd Directory that may be absent. Each accessor returns a fixed fallback when the
 * directory is null instead of failing. exists() tells callers which case they have.
 */
package org.obredor.atlaskerb.wrapper.crowd;

import com.atlassian.crowd.embedded.api.Directory;

import java.util.HashMap;
import java.util.Map;

import org.obredor.atlaskerb.wrapper.model.crowd.CrowdDirectoryWrapper;

public class CrowdDirectoryWrapperImpl implements CrowdDirectoryWrapper {

    /**
     * May be null; every method checks it before use.
     */
    private final Directory directory;

    public CrowdDirectoryWrapperImpl(Directory crowdDir) {
        this.directory = crowdDir;
    }

    public boolean exists() {
        return directory != null;
    }

    public long getId() {
        if (directory == null) {
            // -1 marks a missing directory, kept apart from a real id.
            return -1L;
        } else {
            return directory.getId();
        }
    }

    public String getName() {
        if (directory == null) {
            return null;
        } else {
            return directory.getName();
        }
    }

    public String getDescription() {
        if (directory == null) {
            return null;
        } else {
            return directory.getDescription();
        }
    }

    public String getType() {
        if (directory == null) {
            return null;
        } else {
            // Returns the enum constant name of the directory type.
            return directory.getType().name();
        }
    }

    public Map<String, String> getAttributes() {
        if (directory == null) {
            // Returns a new empty map on each call, so callers can iterate without a null check.
            return new HashMap<String, String>();
        } else {
            return directory.getAttributes();
        }
    }

    public boolean isActive() {
        if (directory == null) {
            return false;
        } else {
            return directory.isActive();
        }
    }
}
