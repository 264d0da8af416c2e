/*
 * Wraps a single user-type selection mode, which the constructor requires to be non-null and
 * setMode can later replace; asJson emits it under the key "mode".
 */
package org.obredor.atlaskerb.connector.model.filters;

import java.util.Objects;

import org.json.JSONObject;

public class UserTypeSelectionFilter {

    public static enum SelectionMode {
        ALL,
        MEMBERS_ONLY,
        MEMBERS_AND_GUESTS_ONLY,
        GUESTS_ONLY
    }

    private SelectionMode mode;

    public UserTypeSelectionFilter(SelectionMode mode) {
        this.mode = Objects.requireNonNull(mode);
    }

    public SelectionMode getMode() {
        return mode;
    }

    public void setMode(SelectionMode mode) {
        this.mode = mode;
    }

    public JSONObject asJson() {
        JSONObject json = new JSONObject();
        json.put("mode", this.getMode());
        return json;
    }
}
