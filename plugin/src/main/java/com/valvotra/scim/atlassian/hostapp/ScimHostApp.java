package com.valvotra.scim.atlassian.hostapp;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.valvotra.scim.ScimProviderKind;

import io.vavr.collection.Map;
import io.vavr.control.Option;

/**
 * The host's user directories as the SCIM library sees them. A SCIM directory is an internal
 * directory whose attribute {@value #TENANT_ID_ATTR} names its tenant.
 */
public interface ScimHostApp {

    String TENANT_ID_ATTR = "ksso.scim.tenantId";

    DirectoryManager getDirectoryManager();

    /**
     * tenant id → directory
     */
    Map<String, Directory> findScimDirectories();

    Option<Directory> findDirectoryByTenantId(String tenantId);

    void setDirectoryName(Directory directory, String name);

    Directory addDirectory(String tenantId, String name, ScimProviderKind kind);

    void removeDirectoryByTenantId(String tenantId);

    void removeDirectoryById(long directoryId);

    /**
     * Creates the directory from a backup, or updates the one of the same tenant.
     */
    Directory restoreDirectory(String name, java.util.Map<String, String> attributes);

    /**
     * Allows every operation on the directory again; returns the updated directory.
     */
    Directory resetAllowedOperations(Directory directory);
}
