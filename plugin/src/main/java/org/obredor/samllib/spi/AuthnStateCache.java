package org.obredor.samllib.spi;

/**
 * Pending AuthnRequests by ID. A Response is accepted as an answer only if remove finds its
 * InResponseTo here, so each request can be answered once.
 */
public interface AuthnStateCache {

    void put(String authnRequestId, AuthnState state);

    /**
     * Removes and returns the state stored under the ID, or null when there is none.
     */
    Object remove(String authnRequestId);
}
