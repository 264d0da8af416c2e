package com.atlassian.cache;

/** Stand-in for the host's cache API: loads the value of a key missing from a cache. */
@FunctionalInterface
public interface CacheLoader<K, V> {
    V load(K key);
}
