package com.atlassian.jira.jql.parser;

/** Stand-in for the issue tracker's query parse error. */
public class JqlParseException extends Exception {
    public JqlParseException(String message) {
        super(message);
    }
}
