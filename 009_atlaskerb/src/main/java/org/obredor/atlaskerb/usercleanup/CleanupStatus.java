/*
 * States of a cleanup run: not yet run, running, failed, succeeded.
 */
package org.obredor.atlaskerb.usercleanup;

public enum CleanupStatus {
    NOT_RUN,
    RUNNING,
    FAILED,
    SUCCESS
}
