/*
 * Enumerates two cleanup modes, USERS and JSM, with no other data.
 */
package org.obredor.atlaskerb.rest.resource.api.usercleanup.utils;

public enum CleanupMode {
    USERS,
    JSM
}
