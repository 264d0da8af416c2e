/*
 * Describes one backup zip: the metadata from its snapshot properties, the settings and home-file
 * paths found inside it, and whether it could be read. getProperties and fromProperties convert
 * the metadata to and from Properties using the same six keys. The file name is taken from the zip
 * on disk, never from its contents. Unreadable files get a placeholder built from the name alone.
 */
package org.obredor.atlaskerb.backup;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public class BackupInfo {
    private final String applicationName;
    private final String applicationVersion;
    private final String pluginVersion;
    private final String baseUrl;
    private final long timeMillis;
    private final String description;
    private final String filename;
    private final List<String> paths = new ArrayList<>();
    private final boolean readable;
    private Properties settings;

    public BackupInfo(String applicationName, String applicationVersion, String pluginVersion, String baseUrl, long timeMillis, String description, String filename) {
        this.applicationName = applicationName;
        this.applicationVersion = applicationVersion;
        this.pluginVersion = pluginVersion;
        this.baseUrl = baseUrl;
        this.timeMillis = timeMillis;
        this.description = description;
        this.filename = filename;
        // Every entry built from metadata counts as readable.
        this.readable = true;
    }

    /**
     * Placeholder for a file whose metadata could not be read: all metadata fields are null and
     * the time is 0.
     */
    public BackupInfo(String filename, boolean readable) {
        this.filename = filename;
        this.readable = readable;
        this.applicationName = null;
        this.applicationVersion = null;
        this.pluginVersion = null;
        this.baseUrl = null;
        this.timeMillis = 0;
        this.description = null;
    }

    public static BackupInfo fromProperties(Properties props, String filename) {
        // A missing or non-numeric timeMillis makes Long.parseLong throw NumberFormatException.
        return new BackupInfo(
            props.getProperty("applicationName"),
            props.getProperty("applicationVersion"),
            props.getProperty("pluginVersion"),
            props.getProperty("baseUrl"),
            Long.parseLong(props.getProperty("timeMillis")),
            props.getProperty("description"),
            filename
        );
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public long getTimeMillis() {
        return timeMillis;
    }

    public String getDescription() {
        return description;
    }

    public Properties getProperties() {
        // Properties rejects null values, so every metadata field must be non-null here; a
        // placeholder entry would throw.
        final Properties props = new Properties();
        props.setProperty("applicationName", applicationName);
        props.setProperty("applicationVersion", applicationVersion);
        props.setProperty("pluginVersion", pluginVersion);
        props.setProperty("baseUrl", baseUrl);
        props.setProperty("timeMillis", Long.toString(timeMillis));
        props.setProperty("description", description);
        return props;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public String getApplicationVersion() {
        return applicationVersion;
    }

    public String getPluginVersion() {
        return pluginVersion;
    }

    public String getFilename() {
        return filename;
    }

    public List<String> getPaths() {
        // Returns the live list; getBackups adds the zip's paths through it.
        return paths;
    }

    public Map<String, String> getSettings() {
        // Returns a sorted copy, empty when no settings were set; changes to it do not reach the
        // stored Properties.
        final TreeMap<String, String> map = new TreeMap<>();
        if (settings != null) {
            Enumeration<?> names = settings.propertyNames();
            while (names.hasMoreElements()) {
                // The cast relies on the keys being strings, which holds for Properties loaded
                // from a file.
                String name = (String) names.nextElement();
                map.put(name, settings.getProperty(name));
            }
        }

        return map;
    }

    public void setSettings(Properties settings) {
        this.settings = settings;
    }

    public boolean isReadable() {
        return readable;
    }
}
