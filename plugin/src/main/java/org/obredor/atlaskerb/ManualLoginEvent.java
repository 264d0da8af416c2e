package org.obredor.atlaskerb;

/**
 * Names the log that records manual (username and password) logins.
 */
public final class ManualLoginEvent {
    private ManualLoginEvent() {
    }
}
