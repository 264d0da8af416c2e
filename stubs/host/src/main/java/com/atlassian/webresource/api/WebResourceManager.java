package com.atlassian.webresource.api;

/** Stand-in for the host's web-resource manager: the resources a page requires. */
public interface WebResourceManager {
    void requireResource(String moduleCompleteKey);

    /** The HTML that includes the resources required so far for this request. */
    String getRequiredResources(UrlMode urlMode);
}
