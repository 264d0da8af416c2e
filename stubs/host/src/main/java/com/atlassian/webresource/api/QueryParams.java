package com.atlassian.webresource.api;

/** Stand-in for the host's web-resource query parameters, as a URL-reading condition reads them. */
public interface QueryParams {
    String get(String key);
}
