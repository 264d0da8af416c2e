/*
 * Checked exception that carries only a message, with no cause.
 */
package org.obredor.atlaskerb.usercleanup.v2;

public class BlockedResourceException extends Exception {
    public BlockedResourceException(String message) {
        super(message);
    }
}
