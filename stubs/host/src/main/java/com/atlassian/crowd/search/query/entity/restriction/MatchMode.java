package com.atlassian.crowd.search.query.entity.restriction;

/** Stand-in for the host's directory search API: MatchMode. */
public enum MatchMode {
    EXACTLY_MATCHES, STARTS_WITH, CONTAINS, LESS_THAN, NULL
}
