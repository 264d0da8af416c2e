package com.atlassian.webresource.api.url;

/** Stand-in for the host's web-resource URL builder, as a URL-reading condition writes to it. */
public interface UrlBuilder {
    void addToHash(String name, Object value);

    void addToQueryString(String key, String value);
}
