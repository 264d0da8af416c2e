/*
 * Reads the plugin's build version from a properties resource on the classpath once, and caches it
 * in a single lazily created instance.
 */
package org.obredor.atlaskerb;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class BuildInfoUtils {

  private static BuildInfoUtils instance = null;
  private final String version;

  private BuildInfoUtils() {
    try (InputStream is = getClass().getResourceAsStream("/build-info.properties")) {
      Properties buildInfo = new Properties();
      buildInfo.load(is);
      // Stays null when the key is missing from the properties resource.
      version = buildInfo.getProperty("build.version");
    } catch (IOException e) {
      throw new RuntimeException("Unable to read build info", e);
    }
  }

  /**
   * Synchronized, so concurrent first calls still create and load only one instance.
   */
  public static synchronized BuildInfoUtils getInstance() {
    if (instance == null) {
      instance = new BuildInfoUtils();
    }
    return instance;
  }

  public String getVersion() {
    return version;
  }

}
