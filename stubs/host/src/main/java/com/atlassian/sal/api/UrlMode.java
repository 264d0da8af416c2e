package com.atlassian.sal.api;

/** Stand-in for the host's URL mode: which form of base URL {@link ApplicationProperties#getBaseUrl} gives. */
public enum UrlMode {
    ABSOLUTE, CANONICAL, RELATIVE, RELATIVE_CANONICAL, AUTO
}
