package com.atlassian.jira.issue.search;

/** Stand-in for the issue tracker's search error. */
public class SearchException extends Exception {
    public SearchException(String message) {
        super(message);
    }
}
