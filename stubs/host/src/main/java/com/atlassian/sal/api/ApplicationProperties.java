package com.atlassian.sal.api;

import java.io.File;
import java.nio.file.Path;
import java.util.Date;
import java.util.Optional;

/** Stand-in for the host's application properties API: name, version, base URL and home of the host. */
public interface ApplicationProperties {
    String getBaseUrl(UrlMode urlMode);

    String getDisplayName();

    String getPlatformId();

    String getVersion();

    Date getBuildDate();

    String getBuildNumber();

    File getHomeDirectory();

    Optional<Path> getLocalHomeDirectory();
}
