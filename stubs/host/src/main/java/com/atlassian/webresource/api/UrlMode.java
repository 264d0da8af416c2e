package com.atlassian.webresource.api;

/** Stand-in for the host's web-resource URL mode. */
public enum UrlMode {
    ABSOLUTE, RELATIVE, AUTO
}
