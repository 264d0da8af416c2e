/*
 * Exposes a Crowd Directory through plain getters while treating a null directory as absent. Each
 * getter returns a fixed fallback instead of dereferencing the missing directory, so callers can
 * check exists() or just read the defaults.
 */
package org.obredor.atlaskerb.connector.velocity.workaround;

import com.atlassian.crowd.embedded.api.Directory;

import java.util.HashMap;
import java.util.Map;

public class CrowdDirectoryWrapper {
    private final Directory directory;

    public CrowdDirectoryWrapper(Directory crowdDir) {
        directory = crowdDir;
    }

    public boolean exists() {
        return directory != null;
    }

    /**
     * Returns -1 when there is no directory, so callers always get a number.
     */
    public long getId() {
        if (directory == null) {
            return -1;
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

    /**
     * Converts the directory's type enum to its constant name, so callers get a plain String, or
     * null when absent.
     */
    public String getType() {
        if (directory == null) {
            return null;
        } else {
            return directory.getType().name();
        }
    }

    /**
     * With no directory this returns a new empty map rather than null, so callers can iterate
     * without a check; each such call makes a fresh map.
     */
    public Map<String, String> getAttributes() {
        if (directory == null) {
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
