/*
 * Single-method contract for exposing an object's state as JSON.
 */
package org.obredor.atlaskerb.debuginfo;

import org.json.JSONObject;

public interface DebugInfo {
    JSONObject asJson();
}
