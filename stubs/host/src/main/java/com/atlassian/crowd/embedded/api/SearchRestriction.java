package com.atlassian.crowd.embedded.api;

/** Stand-in for the host's embedded directory API: SearchRestriction. */
public interface SearchRestriction {
}
