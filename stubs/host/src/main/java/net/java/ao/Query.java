/*
 * Unlike the Active Objects Query, this one keeps no joins, grouping, distinct flag or table
 * aliases: only fields, where clause and parameters, order, limit and offset.
 */
package net.java.ao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Stand-in for the host's Active Objects query: selected columns, SQL where clause with ? parameters, order, limit. */
public class Query {
    private final String fields;
    private String whereClause;
    private final List<Object> whereParams = new ArrayList<>();
    private String orderClause;
    private int limit = -1;
    private int offset = -1;

    private Query(String fields) {
        this.fields = fields;
    }

    public static Query select() {
        return new Query("*");
    }

    /** A comma-separated list of columns. */
    public static Query select(String fields) {
        return new Query(fields);
    }

    public Query where(String clause, Object... params) {
        whereClause = clause;
        whereParams.clear();
        whereParams.addAll(Arrays.asList(params));
        return this;
    }

    public Query order(String clause) {
        orderClause = clause;
        return this;
    }

    public Query limit(int limit) {
        this.limit = limit;
        return this;
    }

    public Query offset(int offset) {
        this.offset = offset;
        return this;
    }

    public String getFields() {
        return fields;
    }

    public String getWhereClause() {
        return whereClause;
    }

    public Object[] getWhereParams() {
        return whereParams.toArray();
    }

    public String getOrderClause() {
        return orderClause;
    }

    public int getLimit() {
        return limit;
    }

    public int getOffset() {
        return offset;
    }
}
