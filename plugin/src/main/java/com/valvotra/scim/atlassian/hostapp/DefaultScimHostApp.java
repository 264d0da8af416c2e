/*
 * Finds, creates, renames, restores and removes the host's SCIM directories through the Crowd
 * DirectoryManager, which is looked up from the ComponentLocator on every call instead of being
 * held in a field. A directory counts as SCIM when its attributes carry the tenant-id attribute.
 * findScimDirectories keys directories by that value, and the by-tenant lookups, removal and
 * restore all go through that one scan. New directories are built as active internal directories
 * that allow every operation, then mapped to the host application when the host provides an
 * ApplicationManager and an ApplicationFactory. Removal unmaps first and then deletes. Host
 * exceptions surface wrapped in RuntimeException, while mapping and unmapping failures are only
 * logged at debug level.
 */
package com.valvotra.scim.atlassian.hostapp;

import com.atlassian.crowd.directory.InternalDirectory;
import com.atlassian.crowd.embedded.api.ApplicationFactory;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectoryType;
import com.atlassian.crowd.embedded.api.OperationType;
import com.atlassian.crowd.embedded.impl.ImmutableDirectory;
import com.atlassian.crowd.manager.application.ApplicationManager;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.sal.api.component.ComponentLocator;
import com.valvotra.scim.ScimProviderKind;

import io.vavr.collection.LinkedHashMap;
import io.vavr.collection.List;
import io.vavr.collection.Map;
import io.vavr.control.Option;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Keeps SCIM directories as internal directories of the host's embedded Crowd.
 */
@Component
public class DefaultScimHostApp implements ScimHostApp {

    private static final Logger log = LoggerFactory.getLogger(DefaultScimHostApp.class);

    /**
     * Every operation: SCIM creates, updates and deletes users, groups and their attributes.
     */
    public static final Set<OperationType> ALL_OPS = Collections.unmodifiableSet(EnumSet.allOf(OperationType.class));

    public DefaultScimHostApp() {
    }

    @Override
    public DirectoryManager getDirectoryManager() {
        return ComponentLocator.getComponent(DirectoryManager.class);
    }

    @Override
    public Map<String, Directory> findScimDirectories() {
        // Directories without the tenant-id attribute are skipped, and the LinkedHashMap keeps the
        // order in which the host listed them. Should two directories carry the same tenant id,
        // the map still holds one entry for that key.
        return LinkedHashMap.ofEntries(List.ofAll(getDirectoryManager().findAllDirectories())
                .filter(dir -> dir.getAttributes().get(TENANT_ID_ATTR) != null)
                .map(dir -> io.vavr.Tuple.of(dir.getAttributes().get(TENANT_ID_ATTR), dir)));
    }

    @Override
    public Option<Directory> findDirectoryByTenantId(String tenantId) {
        // Gives an empty Option when no directory carries this tenant id; each call scans all of
        // the host's directories again.
        return findScimDirectories().get(tenantId);
    }

    @Override
    public void setDirectoryName(Directory directory, String name) {
        // Copies every other field of the directory, so the update changes only the name.
        ImmutableDirectory.Builder builder = ImmutableDirectory.newBuilder(directory);
        builder.setName(name);
        update(builder.toDirectory());
    }

    @Override
    public Directory addDirectory(String tenantId, String name, ScimProviderKind kind) {
        java.util.Map<String, String> attrs = new HashMap<>();
        // The tenant id stored here is what later makes findScimDirectories recognise this
        // directory; the provider kind is kept by its enum name.
        attrs.put("useNestedGroups", "true");
        attrs.put("user_encryption_method", "atlassian-security");
        attrs.put(TENANT_ID_ATTR, tenantId);
        attrs.put("ksso.scim.kind", kind.name());
        return create(name, attrs);
    }

    @Override
    public void removeDirectoryByTenantId(String tenantId) {
        // Does nothing when no directory has this tenant id.
        findDirectoryByTenantId(tenantId).forEach(this::remove);
    }

    @Override
    public void removeDirectoryById(long directoryId) {
        try {
            // Lookup failures, such as an unknown id, are rethrown wrapped in RuntimeException,
            // whereas unmapping failures inside remove are only logged.
            remove(getDirectoryManager().findDirectoryById(directoryId));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Directory restoreDirectory(String name, java.util.Map<String, String> attributes) {
        // The tenant comes from the backed-up attributes; when no directory has that tenant id, a
        // new directory is created from the backup.
        Option<Directory> existing = findDirectoryByTenantId(attributes.get(TENANT_ID_ATTR));
        if (existing.isEmpty()) {
            return create(name, attributes);
        }
        ImmutableDirectory.Builder builder = ImmutableDirectory.newBuilder(existing.get());
        builder.setName(name);
        // Replaces the whole attribute set with the backup's, so attributes missing from the
        // backup are dropped; allowed operations and other fields stay those of the existing
        // directory.
        builder.setAttributes(new HashMap<>(attributes));
        return update(builder.toDirectory());
    }

    @Override
    public Directory resetAllowedOperations(Directory directory) {
        ImmutableDirectory.Builder builder = ImmutableDirectory.newBuilder(directory);
        builder.setAllowedOperations(ALL_OPS);
        return update(builder.toDirectory());
    }

    private Directory create(String name, java.util.Map<String, String> attrs) {
        ImmutableDirectory.Builder builder = ImmutableDirectory.newBuilder();
        builder.setType(DirectoryType.INTERNAL);
        builder.setName(name);
        builder.setActive(true);
        builder.setImplementationClass(InternalDirectory.class.getName());
        builder.setAttributes(new HashMap<>(attrs));
        builder.setAllowedOperations(ALL_OPS);
        try {
            // The directory returned by the host, not the built template, is the one mapped and
            // returned, since it is what the host stored.
            Directory added = getDirectoryManager().addDirectory(builder.toDirectory());
            mapToApplication(added);
            return added;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Lets the application use the new directory, where the host keeps such mappings.
     */
    private void mapToApplication(Directory directory) {
        try {
            ApplicationManager applicationManager = ComponentLocator.getComponent(ApplicationManager.class);
            ApplicationFactory applicationFactory = ComponentLocator.getComponent(ApplicationFactory.class);
            // Hosts without these components get no mapping, but the directory still exists.
            if (applicationManager != null && applicationFactory != null) {
                // Gives the application every operation type on the new directory.
                applicationManager.addDirectoryMapping(applicationFactory.getApplication(), directory, true, ALL_OPS.toArray(new OperationType[0]));
            }
        } catch (Exception e) {
            log.debug("Directory {} not mapped to the application: {}", directory.getName(), e.getMessage());
        }
    }

    private Directory update(Directory directory) {
        try {
            return getDirectoryManager().updateDirectory(directory);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private void remove(Directory directory) {
        try {
            ApplicationManager applicationManager = ComponentLocator.getComponent(ApplicationManager.class);
            ApplicationFactory applicationFactory = ComponentLocator.getComponent(ApplicationFactory.class);
            if (applicationManager != null && applicationFactory != null) {
                // Unmapping is tried first and its failure is only logged, so the directory is
                // still removed where the host keeps no mapping.
                applicationManager.removeDirectoryFromApplication(directory, applicationFactory.getApplication());
            }
        } catch (Exception e) {
            log.debug("Directory {} not unmapped from the application: {}", directory.getName(), e.getMessage());
        }
        try {
            getDirectoryManager().removeDirectory(directory);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
