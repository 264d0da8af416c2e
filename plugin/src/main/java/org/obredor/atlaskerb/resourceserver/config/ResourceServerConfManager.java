/*
 * Keeps OAuth resource server configurations as one JSON file per server directory under the host
 * home directory, and serves reads from a cached in-memory snapshot. Each write goes to a temp
 * file, is moved over the real file, and then stores a fresh random state id in global plugin
 * settings. Reads compare the snapshot's state id with the one in settings and rebuild the
 * snapshot from disk when they differ. The constructor loads the first snapshot before registering
 * with the host app, and restoreSettings replaces the settings keys, bumps the id and reloads.
 */
package org.obredor.atlaskerb.resourceserver.config;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;

import io.vavr.collection.List;
import io.vavr.control.Option;
import io.vavr.control.Try;

import jakarta.inject.Inject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.PluginKey;
import org.obredor.atlaskerb.config.ConfigNameSpaces;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.resourceserver.config.model.OAuthResourceServer;
import org.obredor.atlaskerb.resourceserver.config.model.dto.OAuthResourceServerConfigDTO;
import org.obredor.atlaskerb.resourceserver.config.model.dto.OAuthResourceServerUiRepresentation;
import org.obredor.atlaskerb.resourceserver.config.model.mapper.OAuthResourceServerConfigMapper;
import org.obredor.atlaskerb.utils.ErrorUtils;
import org.obredor.atlaskerb.utils.JsonWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * This class is our "repo". Persisted configuration is kept in files under
 * <home directory>/resource_server/<resource server id>/oauth_resource_server.json, one JSON file per resource server.
 */
@Component
public class ResourceServerConfManager {

    private final ApplicationProperties applicationProperties;
    /**
     * Global plugin settings; the only key this class reads or writes is the state id from
     * RESOURCE_SERVER_CONFIG_KEYS.
     */
    private final PluginSettings settings;
    private final PluginLicenseManager licenseManager;
    private final JsonWrapper jsonWrapper;
    private final HostApp hostApp;
    private final OAuthResourceServerConfigMapper configMapper;
    /**
     * Snapshot pairing a state id with the parsed configurations; it is swapped as a whole, so a
     * reader gets either the old list or the new one, never a mix.
     */
    private final AtomicReference<ResourceServerState> state = new AtomicReference<>();

    private final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Serves both as the length of generated ids and as the upper bound in isValidId, so every id
     * from nextId passes that length check.
     */
    private static final int ID_MAX_LENGTH = 20;

    @Inject
    public ResourceServerConfManager(final @ComponentImport ApplicationProperties applicationProperties,
                                    final @ComponentImport PluginSettingsFactory pluginSettingsFactory,
                                    final @ComponentImport PluginLicenseManager pluginLicenseManager,
                                    final JsonWrapper jsonWrapper, HostAppFactory hostAppFactory,
                                    OAuthResourceServerConfigMapper configMapper) {
        this.applicationProperties = applicationProperties;
        this.settings = pluginSettingsFactory.createGlobalSettings();
        this.licenseManager = pluginLicenseManager;
        this.jsonWrapper = jsonWrapper;
        this.hostApp = hostAppFactory.getInstance();
        this.configMapper = configMapper;

        // Sets the first snapshot so currentState() has a cached value to compare against; without
        // it state.get() would return null there.
        readState();


        hostApp.setResourceServerConfManager(this);

    }

    /**
     * Plugin settings keys owned by this class; restoreSettings walks all values, so a key added
     * here is also cleared and restored.
     */
    public static enum RESOURCE_SERVER_CONFIG_KEYS {

        RESOURCE_SERVER_STATE_ID("oauthResourceServerStateId")

        ;
        public final String key;

        public final ConfigNameSpaces.ConfigSubset configOption = ConfigNameSpaces.ConfigSubset.OAUTH_RESOURCE_SERVER;

        RESOURCE_SERVER_CONFIG_KEYS(final String key) {
            // Stores the prefixed form, which is what settings and the restore properties are
            // looked up by.
            this.key = PluginKey.wrapKeyWithPrefixForPluginSettings(key);
        }

        public final String getKey() {
            return key;
        }

        public final String getKeyWithoutPrefix() {
            return PluginKey.stripPluginPrefixForKey(key);
        }


        /**
         * Matches only the prefixed form of the key.
         */
        public boolean hasAlias(final String alias) {
            return key.equals(alias);
        }

        /**
         * Matches the key with the plugin prefix stripped.
         */
        public boolean hasNoPrefixAlias(final String alias) {
            return getKeyWithoutPrefix().equals(alias);
        }

    }


    /**
     * Draws a random alphanumeric id; if a configuration in the current snapshot already has it,
     * the filter fails and getOrElse recurses to draw another until one is free.
     */
    public String nextId() {
        return Try.of(() -> RandomStringUtils.randomAlphanumeric(ID_MAX_LENGTH))
                .filter(this::isAvailableId)
                .getOrElse(this::nextId)
                ;

    }

    private boolean isAvailableId(final String id) {
        return getResourceServerConfigById(id) == null;
    }


    /**
     * On mismatch the whole directory is reparsed, e.g. cached id "a" and settings id "b" gives a
     * new snapshot tagged "b". If compareAndSet loses because another thread already swapped in a
     * snapshot, that thread's snapshot is returned instead of this one.
     */
    private ResourceServerState currentState() {
        ResourceServerState cachedState = state.get();
        String currentStateId = currentStateId();

        if(!cachedState.isCurrent(currentStateId)) {

            ResourceServerState nextState = readState(currentStateId);

            if(state.compareAndSet(cachedState, nextState)) {
                return nextState;
            }
            else {
                return state.get();
            }
        }
        else {
            return cachedState;
        }
    }


    /********** restore settings *************/

    private static String getFilePathForRestore() {
        return "resource_server";
    }


    /**
     * Yields {"resource_server"} when the subset contains OAUTH_RESOURCE_SERVER and an empty set
     * otherwise.
     */
    public static Set<String> getFileNamesFromConfigSubset(final Set<ConfigNameSpaces.ConfigSubset> configSubset) {

        return configSubset.stream()
                .filter(c -> c == ConfigNameSpaces.ConfigSubset.OAUTH_RESOURCE_SERVER)
                .map(ignored -> getFilePathForRestore())
                .collect(Collectors.toSet());
    }


    private File getConfigResourceServerDirectory() {
        return new File(hostApp.getHomeDirectory(), "resource_server");
    }

    private File getConfigFileName(File parentDirectory) {
        return new File(parentDirectory, "oauth_resource_server.json");
    }

    /**
     * The temp file sits in the same directory as the target, so the later move stays within one
     * directory.
     */
    private File getConfigTempFileName(String id) {
        return new File(getConfigDirectory(id), "temp_oauth_resource_server.json");
    }

    private File getConfigFileName(String id) {
        return new File(getConfigDirectory(id), "oauth_resource_server.json");
    }

    /**
     * Remove the directory holding an OAuth resource server configuration.
     */
    public boolean removeOAuthResourceServerConfiguration(final String id) {
        // A blank id is rejected before it is used to build a path under the resource server
        // directory.
        if(StringUtils.isBlank(id)) {
            log.warn("Empty argument 'id' for remove config call");
            return false;
        }
        final File fileDirectory = new File(getConfigResourceServerDirectory(), id);
        try {
            // A directory that does not exist is not an error here, so removing an unknown id
            // still returns true and bumps the state id.
            FileUtils.deleteDirectory(fileDirectory);
            // A new state id makes the next read on any thread reparse the files.
            updateStateId();
            return true;
        } catch (IOException e) {
            log.error("Unable to remove config with id {}", id, e);
            return false;
        }
    }


    /**
     * Returns the snapshot's collection itself, rebuilt first if the state id changed.
     */
    public Collection<OAuthResourceServer> getResourceServers() {
        return currentState().getResourceServerConfigurations();
    }

    public int countActiveResourceServers() {
        return List.ofAll(getResourceServers()).filter(OAuthResourceServer::isEnabled).size();
    }

    public boolean isAnyResourceServersEnabled() {
        return countActiveResourceServers() > 0;
    }

    /**
     * Example: "abc123" passes, "../x" fails the alphanumeric check, a 21-character id fails the
     * length check, and null gives an empty Option and so false.
     */
    public static boolean isValidId(String id) {
        return Option.of(id)
                .filter(StringUtils::isNotBlank)

                .filter(StringUtils::isAlphanumeric)  // Make sure characters are alphanumeric: no special characters, to avoid extra subfolders
                // in file constructors.
                .filter(idStr -> idStr.length() <= ID_MAX_LENGTH)  // ensure the length is reasonable, not longer.
                .isDefined()
                ;
    }

    /**
     * Linear scan of the current snapshot; returns null when no configuration has this id.
     */
    public OAuthResourceServer getResourceServerConfigById(String id) {
        for (OAuthResourceServer configuration : getResourceServers()) {
            if (configuration.getId().equals(id)) {
                return configuration;
            }
        }
        return null;
    }

    /**
     * Null when the id is unknown, otherwise the mapper's UI form of the stored configuration.
     */
    public OAuthResourceServerUiRepresentation getResourceServerConfigByIdForUi(String id) {
        OAuthResourceServer config = getResourceServerConfigById(id);
        if (config != null) {
            return configMapper.asUiRepresentation(config);
        }
        return null;
    }

    /**
     * Writes the temp file, moves it over the real file, then bumps the state id. If the write or
     * move throws, the id is not bumped and the previous file stays as it was.
     */
    public void addOAuthResourceServerConfiguration(OAuthResourceServer config) throws IOException {
        String id = config.getId();
        if (StringUtils.isBlank(id)) {
            throw new IllegalArgumentException("ID not set for OAuthResourceServerConfiguration");
        }
        File tempFile = getConfigTempFileName(id);
        OAuthResourceServerConfigDTO jsonDTO = configMapper.fromJavaConfigToJsonDTO(config);
        // Commons IO creates missing parent directories here, so a new id gets its directory on
        // first write.
        FileUtils.writeStringToFile(tempFile, jsonWrapper.buildJsonString(jsonDTO), StandardCharsets.UTF_8);
        // REPLACE_EXISTING lets an update overwrite the previous file; a move failure comes back
        // as an unchecked RuntimeException.
        renameFile(tempFile, getConfigFileName(id));
        updateStateId();

    }

    private void renameFile(File sourceFile, File destFile) {
        try {
            Files.move(sourceFile.toPath(),
                       destFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The file is keyed only by id, so adding with an existing id overwrites that configuration.
     */
    public void updateOAuthResourceServerConfiguration(OAuthResourceServer config) throws IOException {
        addOAuthResourceServerConfiguration(config); //Rewrites config
    }

    private File getConfigDirectory(String id) {
        File providersDirectory = getConfigResourceServerDirectory();
        return new File(providersDirectory, id);
    }

    /**
     * Reads every subdirectory that holds the config file. A file that fails to parse is logged
     * and skipped, but a mapping failure on any parsed DTO drops all configurations and returns an
     * empty list.
     */
    private java.util.List<OAuthResourceServer> parseConfigurationsFromFile() {
        final File providersDir = getConfigResourceServerDirectory();
        if (!providersDir.exists()) {
            return Collections.emptyList();
        }
        File[] configDirectories = providersDir.listFiles(child ->  //Find all directories having config file inside
                child.isDirectory() && getConfigFileName(child).exists()
        );
        // listFiles returns null on an I/O error, which is treated like an empty directory.
        if (configDirectories == null) {
            return Collections.emptyList();
        }

        java.util.List<OAuthResourceServerConfigDTO> configurations = new ArrayList<>();
        for (File configDirectory : configDirectories) {
            File file = getConfigFileName(configDirectory);
            OAuthResourceServerConfigDTO jsonDTO;
            try (InputStream is = Files.newInputStream(file.toPath())) {
                jsonDTO = jsonWrapper.objectReader().readValue(is, OAuthResourceServerConfigDTO.class);
                configurations.add(jsonDTO);
            } catch (Exception e) {
                log.error("Exception parsing json file for OAuth resource server config: " + file.getAbsolutePath(), e);
            }
        }

        // All DTOs are mapped in one stream, so one exception from the mapper discards the whole
        // result.
        try {
            return configurations.stream()
                    .map(configMapper::fromJsonDtoToJavaConfig)
                    .collect(Collectors.toList());

        } catch (ErrorUtils.KssoException e) {
            log.error(e.getMessage(), e);
        } catch (Exception e) {
            log.error("Something went wrong parsing OAuth Resource Server configuration: ", e);
        }
        return Collections.emptyList();
    }

    public void restoreSettings(Properties props, Set<ConfigNameSpaces.ConfigSubset> configOptions) {

        // With no subsets requested, nothing is restored.
        if (configOptions == null) {
            return;
        }

        /** Delete old values, then store the restored ones **/
        if (configOptions.contains(ConfigNameSpaces.ConfigSubset.OAUTH_RESOURCE_SERVER)) {

            for (final RESOURCE_SERVER_CONFIG_KEYS keys : RESOURCE_SERVER_CONFIG_KEYS.values()) {
                // The old value is removed first, so a key missing from the properties ends up
                // absent rather than keeping its previous value.
                settings.remove(keys.key);

                final String value = props.getProperty(keys.key);
                if (value != null) {
                    settings.put(keys.key, value);
                }
            }

            // The restored state id is overwritten at once by a fresh one, so the snapshot is
            // rebuilt from the files whatever the properties held.
            updateStateId();
            // Forces the reload now rather than on the next read.
            currentState();
        }

    }

    /**
     * Rereads the files and replaces the snapshot without checking the state id.
     */
    public void readState() {
        state.set(readState(currentStateId()));
    }

    /**
     * Null until the first write or restore stores an id.
     */
    private String currentStateId() {
        return (String) settings.get(RESOURCE_SERVER_CONFIG_KEYS.RESOURCE_SERVER_STATE_ID.key);
    }

    /**
     * A random UUID, so every change gets an id no earlier snapshot carries.
     */
    private void updateStateId() {
        String nextId = UUID.randomUUID().toString();
        settings.put(RESOURCE_SERVER_CONFIG_KEYS.RESOURCE_SERVER_STATE_ID.key, nextId);
    }

    private ResourceServerState readState(String stateId) {
        return new ResourceServerState(stateId, parseConfigurationsFromFile());
    }

    /**
     * Immutable pairing of a state id with the configurations parsed for it.
     */
    private static class ResourceServerState {

        private final String stateId;

        private final Collection<OAuthResourceServer> resourceServerConfigurations;

        ResourceServerState(String stateId, Collection<OAuthResourceServer> resourceServerConfigurations) {
            this.stateId = stateId;
            this.resourceServerConfigurations = resourceServerConfigurations;
        }

        public String getStateId() {
            return stateId;
        }

        public Collection<OAuthResourceServer> getResourceServerConfigurations() {
            return resourceServerConfigurations;
        }

        /**
         * Null ids count as equal: on a fresh install both sides are null, so no reread happens
         * until the first write sets an id.
         */
        boolean isCurrent(String stateId) {

            if(stateId == null) {
                return this.stateId == null;
            }
            else {
                return stateId.equals(this.stateId);
            }

        }

    }
}
