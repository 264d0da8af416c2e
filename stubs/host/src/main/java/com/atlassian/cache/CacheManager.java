package com.atlassian.cache;

/** Stand-in for the host's cache manager: the host's named caches. */
public interface CacheManager {
    /** The cache of the name, created with default settings when it does not exist. */
    <K, V> Cache<K, V> getCache(String name);

    /** The cache of the name, created with the loader (may be null) and settings when it does not exist. */
    <K, V> Cache<K, V> getCache(String name, CacheLoader<K, V> loader, CacheSettings settings);
}
