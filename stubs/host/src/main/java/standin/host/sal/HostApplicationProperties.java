package standin.host.sal;

import java.io.File;
import java.nio.file.Path;
import java.util.Date;
import java.util.Optional;

import org.springframework.stereotype.Component;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;

import standin.host.Settings;
import standin.host.web.HostRequestContext;

/**
 * Stand-in host: the application properties from the launcher's settings. The display name and
 * version follow the platform id unless the system properties host.displayName / host.version
 * give them.
 */
@Component
public class HostApplicationProperties implements ApplicationProperties {
    private static final Date STARTED = new Date();

    @Override
    public String getBaseUrl(UrlMode urlMode) {
        final String base = stripSlash(Settings.baseUrl());
        if (urlMode == UrlMode.RELATIVE || urlMode == UrlMode.RELATIVE_CANONICAL) {
            return java.net.URI.create(base).getRawPath() == null ? "" : stripSlash(java.net.URI.create(base).getRawPath());
        }
        if (urlMode == UrlMode.AUTO && HostRequestContext.request() != null) {
            return HostRequestContext.request().getContextPath();
        }
        return base;
    }

    private static String stripSlash(String url) {
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    @Override
    public String getDisplayName() {
        return System.getProperty("host.displayName", switch (getPlatformId()) {
            case "jira" -> "JIRA";
            case "conf" -> "Confluence";
            case "bitbucket" -> "Bitbucket";
            case "bamboo" -> "Bamboo";
            default -> getPlatformId();
        });
    }

    @Override
    public String getPlatformId() {
        return Settings.platformId();
    }

    @Override
    public String getVersion() {
        return System.getProperty("host.version", switch (getPlatformId()) {
            case "conf" -> "9.2.0";
            case "bitbucket" -> "9.4.0";
            default -> "10.3.0";
        });
    }

    @Override
    public Date getBuildDate() {
        // A product gives the date its build was made; this stub gives the time this class was
        // loaded, so the value changes with each start.
        return STARTED;
    }

    @Override
    public String getBuildNumber() {
        // The build number is only the version's digits, so 10.3.0 gives 1030, not a product's own
        // build number.
        return getVersion().replaceAll("[^0-9]", "");
    }

    @Override
    public File getHomeDirectory() {
        return new File(Settings.home()).getAbsoluteFile();
    }

    /** The local home: the directory named by host.localHome, else the home directory. */
    @Override
    public Optional<Path> getLocalHomeDirectory() {
        return Optional.of(Path.of(System.getProperty("host.localHome", Settings.home())).toAbsolutePath());
    }
}
