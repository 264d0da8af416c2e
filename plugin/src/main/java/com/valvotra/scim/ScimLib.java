/*
 * Keeps a process-wide list of provisioning listeners and calls each in turn from fire. The
 * copy-on-write list lets registerListener run while fire is iterating, which walks a snapshot of
 * the list.
 */
package com.valvotra.scim;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Library-wide hooks. Listeners hear about every provisioning request that changes data or fails.
 */
public final class ScimLib {

    private static final Logger log = LoggerFactory.getLogger(ScimLib.class);
    private static final List<Listener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Receives one call per provisioning request.
     */
    public interface Listener {
        void onProvisioningEvent(String tenantId, String method, String resource, String name, int status, String message);
    }

    private ScimLib() {
    }

    public static void registerListener(Listener listener) {
        listeners.add(listener);
    }

    static void fire(String tenantId, String method, String resource, String name, int status, String message) {
        for (Listener listener : listeners) {
            try {
                listener.onProvisioningEvent(tenantId, method, resource, name, status, message);
            } catch (RuntimeException e) {
                log.warn("SCIM event listener failed", e);
            }
        }
    }
}
