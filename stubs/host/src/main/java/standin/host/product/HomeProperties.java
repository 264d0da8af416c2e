package standin.host.product;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Properties;
import java.util.Set;

import standin.host.Settings;

/**
 * Stand-in host: a properties file under the host home in which a product service keeps its records
 * (login records, user properties, ids). Every change is written to disk at once.
 */
public final class HomeProperties {
    private final File file;
    private final Properties properties = new Properties();

    public HomeProperties(String relativePath) {
        this.file = new File(Settings.home(), relativePath);
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    public synchronized String get(String key) {
        return properties.getProperty(key);
    }

    /** Sets the value (null removes the key) and saves the file. */
    public synchronized void put(String key, String value) {
        if (value == null) {
            properties.remove(key);
        } else {
            properties.setProperty(key, value);
        }
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            properties.store(out, null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public synchronized Set<String> keys() {
        return Set.copyOf(properties.stringPropertyNames());
    }

    /** The integer value of the key, or 0. */
    public int getInt(String key) {
        final String value = get(key);
        return value == null ? 0 : Integer.parseInt(value);
    }

    /** This node's cluster node id: "node.id" in the home's cluster-node.properties, or null (not clustered). */
    public static String clusterNodeId() {
        return new HomeProperties("cluster-node.properties").get("node.id");
    }
}
