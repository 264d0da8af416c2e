/*
 * Three result kinds: live, dry, and dry with a simulated date.
 */
package org.obredor.atlaskerb.rest.resource.api.usercleanup.utils;

public enum CleanupResultType {
    LIVE, DRY, DRY_SIMULATED_DATE
}
