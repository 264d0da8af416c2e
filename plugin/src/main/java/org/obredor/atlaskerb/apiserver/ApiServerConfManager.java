/*
 * Keeps the embedded API server's settings (enabled flag, listen address, port and state id) in
 * the host's global plugin settings under plugin-prefixed keys, and turns them into
 * ApiServerConfigState snapshots. setApiServerConfig writes the three values plus a new random
 * state id, so ApiServer sees every save as a change, while getConfig rereads the settings on each
 * call. It also derives the loopback URL the Crowd directories point at, restores its keys from a
 * Properties backup and lists the stored strings for debug output.
 */
package org.obredor.atlaskerb.apiserver;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import io.vavr.collection.List;
import io.vavr.control.Option;

import jakarta.inject.Inject;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;
import org.obredor.atlaskerb.PluginKey;
import org.obredor.atlaskerb.config.ConfigNameSpaces;
import org.obredor.atlaskerb.debuginfo.DebugInfo;
import org.obredor.atlaskerb.debuginfo.DebugInfoWriter;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.settings.PluginSettingsWrapper;
import org.springframework.stereotype.Component;

@Component
public class ApiServerConfManager implements DebugInfo {
    private final PluginSettingsWrapper settings;
    private final HostApp hostApp;

    @Inject
    public ApiServerConfManager(@ComponentImport PluginSettingsFactory pluginSettingsFactory, HostAppFactory hostAppFactory, DebugInfoWriter debugInfoWriter) {
        this.hostApp = hostAppFactory.getInstance();
        this.settings = PluginSettingsWrapper.of(pluginSettingsFactory.createGlobalSettings())
                .setHomedirectoryResolver(hostApp::getHomeDirectory)
                .setDebugInfoWriter(debugInfoWriter)
                .build();
        debugInfoWriter.setApiServerConfManager(this);
    }

    public ApiServerConfigState getConfig() {
        // The state id is null until setApiServerConfig or a restore stores one; such a snapshot
        // is current only against another null id.
        return new ApiServerConfigState((String) settings.get(KEYS.API_SERVER_STATE.key), isApiServerEnabled(), getApiServerListenAddress(), getApiServerPort());
    }

    public Object get(KEYS key) {
        return settings.get(key.key);
    }

    public Object get(String key) {
        return settings.get(key);
    }

    public void put(KEYS key, Object value) {
        settings.put(key.key, value);
    }

    public void put(String key, Object value) {
        settings.put(key, value);
    }

    boolean isApiServerEnabled() {
        // Only the exact string "true" enables the server; a missing value or any other text means
        // disabled.
        return "true".equals(settings.get(KEYS.API_SERVER_ENABLED.key));
    }

    int getApiServerPort() {
        String port = (String) settings.get(KEYS.API_SERVER_PORT.key);
        // An unset port falls back to the host application's default; a stored value that is not a
        // number makes parseInt throw NumberFormatException.
        return port == null ? hostApp.getDefaultApiServerPort() : Integer.parseInt(port);
    }

    String getApiServerListenAddress() {
        String address = (String) settings.get(KEYS.API_SERVER_ADDRESS.key);
        // Without a stored address the server listens on the wildcard address, i.e. on all
        // interfaces.
        return address == null ? "0.0.0.0" : address;
    }

    public String getCrowdServerUrl() {
        return getServerUrl() + "/rest/";
    }

    public String getServerUrl() {
        String apiServerAddress = getApiServerListenAddress();
        if ("0.0.0.0".equals(apiServerAddress)) {
            apiServerAddress = "127.0.0.1";
        }
        return "http://" + apiServerAddress + ":" + getApiServerPort();
    }

    public ApiServerConfigState setApiServerConfig(boolean enabled, String address, int port) {
        // Values are stored as strings because the getters cast and parse strings.
        settings.put(KEYS.API_SERVER_ENABLED.key, Boolean.toString(enabled));
        settings.put(KEYS.API_SERVER_PORT.key, Integer.toString(port));
        settings.put(KEYS.API_SERVER_ADDRESS.key, address);
        // A new UUID even when nothing changed, so the next configChanged always rebuilds the
        // server.
        String stateId = UUID.randomUUID().toString();
        settings.put(KEYS.API_SERVER_STATE.key, stateId);
        return getConfig();
    }

    public void restoreSettings(Properties props, Set<ConfigNameSpaces.ConfigSubset> configOptions) {
        if (configOptions == null) {
            return;
        }
        if (configOptions.contains(ConfigNameSpaces.ConfigSubset.CLOUD_USER_PROVISIONING)) {
            List.of(KEYS.values()).forEach(
                    key -> {
                        String k = key.key;
                        // Removing first means a key missing from the backup ends up unset, and
                        // its getter returns the default instead of the old value.
                        settings.remove(k);
                        Option.of(props.getProperty(k))
                                //Fall back to the key without plugin prefix
                                .<String>orElse(() -> Option.of(props.getProperty(PluginKey.stripPluginPrefixForKey(k))))
                                .peek(value -> settings.put(k, value));
                    });
        }
    }

    /**
     * Only String values are listed; unset keys are left out.
     */
    public Map<String, String> getSettings() {
        Map<String, String> result = new HashMap<>();
        for (KEYS key : KEYS.values()) {
            Object value = settings.get(key.key);
            if (value instanceof String) {
                result.put(key.key, (String) value);
            }
        }
        return result;
    }


    @Override
    public JSONObject asJson() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("settings", getSettings());
        return jsonObject;
    }

    public enum KEYS {
        API_SERVER_ADDRESS("no.obredor.crowdApiServer.address"),
        API_SERVER_PORT("no.obredor.crowdApiServer.port"),
        API_SERVER_ENABLED("no.obredor.crowdApiServer.enabled" ),
        API_SERVER_STATE("no.obredor.crowdApiServer.state");
        public final String key;

        /**
         * Every key belongs to CLOUD_USER_PROVISIONING, the subset that restoreSettings checks
         * for.
         */
        final public ConfigNameSpaces.ConfigSubset configOption = ConfigNameSpaces.ConfigSubset.CLOUD_USER_PROVISIONING;

        KEYS(String key) {
            // The stored key carries the plugin prefix; getKeyWithoutPrefix and hasNoPrefixAlias
            // compare against the stripped form, hasAlias against the prefixed one.
            this.key = PluginKey.wrapKeyWithPrefixForPluginSettings(key);
        }

        public final String getKeyWithoutPrefix() {
            return PluginKey.stripPluginPrefixForKey(key);
        }

        public boolean hasAlias(String alias) {
            return key.equals(alias);
        }

        public boolean hasNoPrefixAlias(String alias) {
            return getKeyWithoutPrefix().equals(alias);
        }
    }
}
