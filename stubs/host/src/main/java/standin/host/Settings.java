/*
 * Launcher settings read from system properties, each with a fallback default.
 */
package standin.host;

/** Stand-in host: the launcher's settings, read from system properties (see README). */
public final class Settings {
    public static int port() { return Integer.getInteger("host.port", 2990); }
    public static String home() { return System.getProperty("host.home", "target/host-home"); }
    public static String platformId() { return System.getProperty("host.platform", "jira"); }
    public static String baseUrl() { return System.getProperty("host.baseUrl", "http://localhost:" + port()); }
    public static String adminName() { return System.getProperty("host.admin", "admin"); }
    public static String adminPassword() { return System.getProperty("host.adminPassword", "admin"); }

    private Settings() {
    }
}
