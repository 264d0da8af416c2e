package com.valvotra.scim.atlassian.repository;

/**
 * Which group names a SCIM tenant may not use as they are in the host.
 */
public interface ScimGroupPolicy {

    /**
     * Null when SCIM may use the name, else why it is protected (e.g. "admin", "blocked").
     */
    String protectionReason(String groupName);

    /**
     * The host name of the shadow group for a protected name, or null when protected groups are
     * refused instead.
     */
    String shadowName(String groupName);
}
