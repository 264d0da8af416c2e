/*
 * Enumerates two cleanup actions, DEACTIVATE and REMOVE_FROM_GROUP, with no other data.
 */
package org.obredor.atlaskerb.rest.resource.api.usercleanup.utils;

public enum CleanupAction {
    DEACTIVATE,
    REMOVE_FROM_GROUP
}
