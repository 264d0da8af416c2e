package org.obredor.atlaskerb;

import org.json.JSONObject;

/**
 * Provides debug information as JSON.
 */
public interface DebugInfo {

    /**
     * Returns this component's state as JSON for debug output.
     */
    JSONObject asJson();

}
