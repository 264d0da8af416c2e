/*
 * Holds the metadata of one snapshot zip: which application and plugin version made it, from which
 * base URL, when, with what description and under what file name, plus the data paths it contains
 * and the settings stored with it. SnapshotService builds one with the full constructor when
 * writing a snapshot, turns it into Properties with getProperties, and reads it back through
 * fromProperties. Files that cannot be read get the two-argument constructor and carry only a
 * filename. The path list and settings are filled in after construction, while the service scans
 * the zip.
 */
package org.obredor.atlaskerb;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public class SnapshotInfo {
    private final String applicationName;
    private final String applicationVersion;
    private final String pluginVersion;
    private final String baseUrl;
    private final long timeMillis;
    private final String description;
    private final String filename;

    /**
     * Mutable and handed out as-is by getPaths, so callers add entries to it directly; the service
     * fills it with sorted, de-duplicated entry names.
     */
    private final List paths = new ArrayList();
    private final boolean readable;
    /**
     * Not final: set after construction from the zip's settings entry, and null until then.
     */
    private Properties settings;

    public SnapshotInfo(String applicationName, String applicationVersion, String pluginVersion, String baseUrl, long timeMillis, String description, String filename) {
        this.applicationName = applicationName;
        this.applicationVersion = applicationVersion;
        this.pluginVersion = pluginVersion;
        this.baseUrl = baseUrl;
        this.timeMillis = timeMillis;
        this.description = description;
        this.filename = filename;
        this.readable = true;
    }

    /**
     * Constructor used when {@link java.io.File#canRead()} returns false
     */
    public SnapshotInfo(String filename, boolean readable) {
        this.filename = filename;
        this.readable = readable;
        // A placeholder: zero and nulls here, so only filename and readable carry information.
        this.applicationName = null;
        this.applicationVersion = null;
        this.pluginVersion = null;
        this.baseUrl = null;
        this.timeMillis = 0;
        this.description = null;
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

    /**
     * Used when writing snapshot metadata. Properties rejects null values, so this needs an
     * instance made with the full constructor and no null fields. timeMillis is stored as decimal
     * text, e.g. 1500 becomes "1500".
     */
    public Properties getProperties() {
        Properties props = new Properties();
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

    /**
     * Reverses getProperties, but takes the filename from the zip file rather than from the stored
     * keys. timeMillis must be present and numeric for Long.parseLong to succeed.
     */
    public static SnapshotInfo fromProperties(Properties props, String filename) {
        return new SnapshotInfo(
                props.getProperty("applicationName"),
                props.getProperty("applicationVersion"),
                props.getProperty("pluginVersion"),
                props.getProperty("baseUrl"),
                Long.parseLong(props.getProperty("timeMillis")),
                props.getProperty("description"),
                filename
        );
    }

    public List<String> getPaths() {
        return paths;
    }

    public void setSettings(Properties settings) {
        this.settings = settings;
    }

    /**
     * Returns a fresh copy sorted by key, so changes to it don't touch the stored Properties; with
     * no settings set the map is empty. propertyNames also walks any defaults of the Properties
     * object.
     */
    public Map<String, String> getSettings() {
        TreeMap<String,String> map = new TreeMap<String, String>();
        if(settings != null) {
            Enumeration<?> names = settings.propertyNames();
            while(names.hasMoreElements()) {
                String name = (String) names.nextElement();
                map.put(name, settings.getProperty(name));
            }
        }
        return map;
    }

    public boolean isReadable() {
        return readable;
    }
}
