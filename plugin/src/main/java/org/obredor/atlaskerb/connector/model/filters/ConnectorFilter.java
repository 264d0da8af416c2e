/*
 * Base for group-name filters: a selection mode plus included and excluded group-name sets, all
 * three required to be non-null at construction, and a JSON export of them. SelectionMode.ofString
 * parses stored mode names and maps one legacy name onto INCLUDE_SUBSET.
 */
package org.obredor.atlaskerb.connector.model.filters;

import java.util.Objects;
import java.util.Set;

import org.json.JSONObject;

public abstract class ConnectorFilter {

    public static enum SelectionMode {
        ALL,
        INCLUDE_SUBSET,
        EXCLUDE_SUBSET;
        
        /**
         * Any other string goes to valueOf, which throws IllegalArgumentException for an unknown
         * name and NullPointerException for null. For example, "EXCLUDE_SUBSET" yields
         * EXCLUDE_SUBSET.
         */
        public static SelectionMode ofString(String mode) {
            if ("INCLUDE_SUBSET_KEEP_MEMBERSHIPS".equals(mode)) {
                // Legacy configuration is migrated as if it was a
                // INCLUDE_SUBSET filter
                return INCLUDE_SUBSET;
            } else {
                return SelectionMode.valueOf(mode);
            }
        }
    }

    /**
     * Package-private rather than private, so classes in this package can reach these fields
     * without the getters.
     */
    SelectionMode mode;
    Set<String> includedGroups;
    Set<String> excludedGroups;

    public ConnectorFilter(SelectionMode mode, Set<String> includedGroups, Set<String> excludedGroups) {
        this.mode = Objects.requireNonNull(mode);
        this.includedGroups = Objects.requireNonNull(includedGroups);
        this.excludedGroups = Objects.requireNonNull(excludedGroups);
    }

    public SelectionMode getMode() {
        return this.mode;
    }

    public Set<String> getIncludedGroups() {
        return this.includedGroups;
    }

    public Set<String> getExcludedGroups() {
        return this.excludedGroups;
    }

    public JSONObject asJson() {
        JSONObject json = new JSONObject();
        json.put("mode", this.getMode());
        json.put("includedGroups", this.getIncludedGroups());
        json.put("excludedGroups", this.getExcludedGroups());
        return json;
    }
}
