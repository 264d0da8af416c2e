package com.atlassian.query;

import java.util.Date;

/** Stand-in for the issue tracker's parsed query: here an "updated" field compared with a date. */
public final class Query {
    private final String field;
    private final String operator;
    private final Date value;
    private final String text;

    public Query(String field, String operator, Date value, String text) {
        this.field = field;
        this.operator = operator;
        this.value = value;
        this.text = text;
    }

    public String getField() {
        return field;
    }

    public String getOperator() {
        return operator;
    }

    public Date getValue() {
        return value;
    }

    public String getQueryString() {
        return text;
    }
}
