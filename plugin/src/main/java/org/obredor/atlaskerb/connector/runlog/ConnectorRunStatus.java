/*
 * Outcome of one connector sync run, stored by constant name.
 */
package org.obredor.atlaskerb.connector.runlog;

public enum ConnectorRunStatus {
    SUCCESS,
    KEPT_CACHE_ERROR,
    KEPT_CACHE_ANOMALY,
    ACCEPTED_DESPITE_ANOMALY,
    FAILED
}
