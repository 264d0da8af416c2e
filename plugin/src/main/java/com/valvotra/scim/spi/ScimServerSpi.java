package com.valvotra.scim.spi;

import com.atlassian.crowd.embedded.api.User;

import java.util.List;

import org.json.JSONObject;

/**
 * What the SCIM servlet needs from one tenant: the credential check and create, read, replace,
 * delete and list of its resources ("Users" or "Groups") in their SCIM 2.0 JSON form. Filter,
 * paging and PATCH are done by the library on that JSON.
 */
public interface ScimServerSpi {

    boolean isAuthorized(String authorizationHeader);

    JSONObject create(String resourceType, JSONObject resource);

    /**
     * Throws ScimException 404 for an unknown id.
     */
    JSONObject get(String resourceType, String id);

    JSONObject replace(String resourceType, String id, JSONObject resource);

    void delete(String resourceType, String id);

    List<JSONObject> list(String resourceType);

    void clearUserAttributeCache();

    void considerCacheFileWrite();

    void readAllUsersIntoCache(boolean force, boolean useCacheFile);

    /**
     * The user of this tenant whose IdP externalId is the given one, or null.
     */
    User lookupExistingUserFromIdpExternalId(String externalId, long directoryId);
}
