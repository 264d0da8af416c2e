/*
 * Serves a tenant's SCIM requests by delegating each call to an AtlassianUserRepository and
 * checking request headers against the tenant's Credentials. Each resource method picks the user
 * or group form of the repository call from the resource type name, and the cache and lookup
 * methods pass straight through to the repository.
 */
package com.valvotra.scim.atlassian;

import com.atlassian.crowd.embedded.api.User;
import com.valvotra.scim.atlassian.auth.Credentials;
import com.valvotra.scim.atlassian.repository.AtlassianUserRepository;
import com.valvotra.scim.spi.ScimServerSpi;

import java.util.List;

import org.json.JSONObject;

/**
 * A tenant served from its host directory, guarded by the tenant's credentials.
 */
public class AtlScimServerSpi implements ScimServerSpi {

    private final AtlassianUserRepository repository;
    private final Credentials credentials;

    public AtlScimServerSpi(AtlassianUserRepository repository, Credentials credentials) {
        this.repository = repository;
        this.credentials = credentials;
    }

    @Override
    public boolean isAuthorized(String authorizationHeader) {
        // The result is the credentials object's own check; for NoCredentials that accepts any
        // header, including null.
        return credentials.authenticate(authorizationHeader);
    }

    @Override
    public JSONObject create(String resourceType, JSONObject resource) {
        // Any resource type other than exactly "Users", in any other case or spelling, is handled
        // as a group; ScimServlet passes only "Users" or "Groups" here.
        return isUsers(resourceType) ? repository.createUser(resource) : repository.createGroup(resource);
    }

    @Override
    public JSONObject get(String resourceType, String id) {
        return isUsers(resourceType) ? repository.getUser(id) : repository.getGroup(id);
    }

    @Override
    public JSONObject replace(String resourceType, String id, JSONObject resource) {
        return isUsers(resourceType) ? repository.replaceUser(id, resource) : repository.replaceGroup(id, resource);
    }

    @Override
    public void delete(String resourceType, String id) {
        if (isUsers(resourceType)) {
            repository.deleteUser(id);
        } else {
            repository.deleteGroup(id);
        }
    }

    @Override
    public List<JSONObject> list(String resourceType) {
        return isUsers(resourceType) ? repository.listUsers() : repository.listGroups();
    }

    /**
     * ScimServlet's request handling never calls this or the methods below; they only forward to
     * the repository.
     */
    @Override
    public void clearUserAttributeCache() {
        repository.clearUserAttributeCache();
    }

    @Override
    public void considerCacheFileWrite() {
        repository.considerCacheFileWrite();
    }

    @Override
    public void readAllUsersIntoCache(boolean force, boolean useCacheFile) {
        repository.readAllUsersIntoCache(force, useCacheFile);
    }

    @Override
    public User lookupExistingUserFromIdpExternalId(String externalId, long directoryId) {
        return repository.lookupExistingUserFromIdpExternalId(externalId, directoryId);
    }

    private static boolean isUsers(String resourceType) {
        return "Users".equals(resourceType);
    }
}
