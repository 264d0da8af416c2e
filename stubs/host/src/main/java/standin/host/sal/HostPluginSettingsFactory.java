package standin.host.sal;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.stereotype.Component;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import standin.host.Settings;

/**
 * Stand-in host: plug-in settings, kept in the JSON file plugin-settings.json of the home
 * directory and written on each change. The file holds one object per scope ("" for the global
 * settings, else the key), whose values are a string, an array of strings (a List), or an object
 * {"map": {...}} or {"properties": {...}}.
 */
@Component
public class HostPluginSettingsFactory implements PluginSettingsFactory {
    /**
     * The file is read once, on first use, and then served from memory, so edits made to it on
     * disk while the host runs are not seen; the hosts keep plug-in settings in their database
     * instead.
     */
    private final Path file = Path.of(Settings.home(), "plugin-settings.json");
    private JSONObject data;

    @Override
    public PluginSettings createGlobalSettings() {
        return new Scoped("");
    }

    @Override
    public PluginSettings createSettingsForKey(String key) {
        return new Scoped(key == null ? "" : key);
    }

    private synchronized JSONObject scope(String name, boolean create) {
        if (data == null) {
            try {
                data = Files.exists(file) ? new JSONObject(Files.readString(file, StandardCharsets.UTF_8)) : new JSONObject();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        JSONObject scope = data.optJSONObject(name);
        if (scope == null && create) {
            scope = new JSONObject();
            data.put(name, scope);
        }
        return scope;
    }

    private synchronized void write() {
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
            final Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(tmp, data.toString(2), StandardCharsets.UTF_8);
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Object encode(Object value) {
        if (value instanceof String) {
            return value;
        }
        if (value instanceof List) {
            final JSONArray array = new JSONArray();
            ((List<?>) value).forEach(v -> array.put(String.valueOf(v)));
            return array;
        }
        if (value instanceof Properties) {
            final JSONObject map = new JSONObject();
            ((Properties) value).stringPropertyNames().forEach(k -> map.put(k, ((Properties) value).getProperty(k)));
            return new JSONObject().put("properties", map);
        }
        if (value instanceof Map) {
            final JSONObject map = new JSONObject();
            ((Map<?, ?>) value).forEach((k, v) -> map.put(String.valueOf(k), String.valueOf(v)));
            return new JSONObject().put("map", map);
        }
        throw new IllegalArgumentException("Plug-in settings hold String, List, Map or Properties values, not "
                + value.getClass().getName());
    }

    private static Object decode(Object stored) {
        if (stored == null || stored instanceof String) {
            return stored;
        }
        if (stored instanceof JSONArray) {
            final List<String> list = new ArrayList<>();
            ((JSONArray) stored).forEach(v -> list.add(String.valueOf(v)));
            return list;
        }
        final JSONObject object = (JSONObject) stored;
        if (object.has("properties")) {
            final Properties properties = new Properties();
            final JSONObject map = object.getJSONObject("properties");
            map.keySet().forEach(k -> properties.setProperty(k, map.getString(k)));
            return properties;
        }
        final Map<String, String> result = new LinkedHashMap<>();
        final JSONObject map = object.getJSONObject("map");
        map.keySet().forEach(k -> result.put(k, map.getString(k)));
        return result;
    }

    /** The settings of one scope. */
    private final class Scoped implements PluginSettings {
        private final String name;

        Scoped(String name) {
            this.name = name;
        }

        @Override
        public Object get(String key) {
            synchronized (HostPluginSettingsFactory.this) {
                final JSONObject scope = scope(name, false);
                return scope == null ? null : decode(scope.opt(key));
            }
        }

        @Override
        public Object put(String key, Object value) {
            if (value == null) {
                return remove(key);
            }
            synchronized (HostPluginSettingsFactory.this) {
                final JSONObject scope = scope(name, true);
                final Object previous = decode(scope.opt(key));
                scope.put(key, encode(value));
                write();
                return previous;
            }
        }

        @Override
        public Object remove(String key) {
            synchronized (HostPluginSettingsFactory.this) {
                final JSONObject scope = scope(name, false);
                if (scope == null || !scope.has(key)) {
                    return null;
                }
                final Object previous = decode(scope.remove(key));
                write();
                return previous;
            }
        }
    }
}
