package com.atlassian.jira.jql.parser;

import com.atlassian.query.Query;

/** Stand-in for the issue tracker's query-language parser. */
public interface JqlQueryParser {
    Query parseQuery(String jql) throws JqlParseException;
}
