package com.atlassian.cache;

import java.util.Collection;

/** Stand-in for the host's cache API: a named cache of the host. */
public interface Cache<K, V> {
    String getName();

    /** The value, loaded by the cache's loader when there is one and the key is absent; else null. */
    V get(K key);

    void put(K key, V value);

    void remove(K key);

    /** Puts the value unless the key holds one; returns the value it held, or null. */
    V putIfAbsent(K key, V value);

    /** Removes the key only while it holds this value. */
    boolean remove(K key, V value);

    /** Replaces the value only while the key holds the old one. */
    boolean replace(K key, V oldValue, V newValue);

    void removeAll();

    boolean containsKey(K key);

    Collection<K> getKeys();
}
