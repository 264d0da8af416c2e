package com.atlassian.cache;

import java.util.Collection;

/** Stand-in for the host's cache API: a named cache of the host. */
public interface Cache<K, V> {
    String getName();

    /** The value, loaded by the cache's loader when there is one and the key is absent; else null. */
    V get(K key);

    void put(K key, V value);

    void remove(K key);

    void removeAll();

    boolean containsKey(K key);

    Collection<K> getKeys();
}
