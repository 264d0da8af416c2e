/*
 * Holds a plain copy of a stored endpoint record for the admin page. Each constructor reads the
 * URL and id from the entity, and only the unblocked form also copies a client IP.
 */
package org.obredor.atlaskerb.restapi.access;

/**
 * Utility class for storing restricted API endpoints in memory.
 */
public class APIEndpoints {
    String completeUrl;
    int id;
    String clientIP;

    public APIEndpoints( RestrictAPIEndpoint restrictAPIEndpoint ) {
        this.completeUrl = restrictAPIEndpoint.getCompleteUrl();
        this.id = restrictAPIEndpoint.getID();
    }

    public APIEndpoints( UnblockAPIEndpoint unblockAPIEndpoint ) {
        this.completeUrl = unblockAPIEndpoint.getCompleteUrl();
        this.id = unblockAPIEndpoint.getID();
        this.clientIP = unblockAPIEndpoint.getClientIP();
    }

    public String getCompleteUrl() {
        return completeUrl;
    }

    public int getID() { return id; }

    public String getClientIP() { return clientIP; }
}
