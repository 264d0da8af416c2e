package com.atlassian.jira.issue.search;

import java.util.List;

/** Stand-in for the issue tracker's search results. */
public final class SearchResults<T> {
    private final List<T> results;

    public SearchResults(List<T> results) {
        this.results = results;
    }

    public List<T> getResults() {
        return results;
    }
}
