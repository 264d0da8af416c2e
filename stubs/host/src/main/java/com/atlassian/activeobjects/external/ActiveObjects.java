package com.atlassian.activeobjects.external;

import net.java.ao.EntityStreamCallback;
import net.java.ao.Query;
import net.java.ao.RawEntity;

/** Stand-in for the host's Active Objects API: the plug-in's tables, rows as entity interfaces. */
public interface ActiveObjects {
    /** Inserts a new row and returns it. */
    <T extends RawEntity<K>, K> T create(Class<T> type);

    /** The row with the id, or null. */
    <T extends RawEntity<K>, K> T get(Class<T> type, K id);

    <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query);

    void delete(RawEntity<?>... entities);

    <K> int count(Class<? extends RawEntity<K>> type);

    /** Hands each row to the callback, read-only. */
    <T extends RawEntity<K>, K> void stream(Class<T> type, EntityStreamCallback<T, K> callback);

    <T extends RawEntity<K>, K> void stream(Class<T> type, Query query, EntityStreamCallback<T, K> callback);
}
