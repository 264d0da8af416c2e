package com.atlassian.cache;

import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the host's cache settings builder. Replication settings concern a cluster; the
 * stand-in host is one node, so they are accepted and have no effect.
 */
public class CacheSettingsBuilder {
    private Long expireAfterWrite;
    private Long expireAfterAccess;
    private Integer maxEntries;
    private boolean remote;

    public CacheSettingsBuilder expireAfterWrite(long duration, TimeUnit unit) {
        expireAfterWrite = unit.toMillis(duration);
        return this;
    }

    public CacheSettingsBuilder expireAfterAccess(long duration, TimeUnit unit) {
        expireAfterAccess = unit.toMillis(duration);
        return this;
    }

    public CacheSettingsBuilder maxEntries(int maxEntries) {
        this.maxEntries = maxEntries;
        return this;
    }

    public CacheSettingsBuilder remote() {
        remote = true;
        return this;
    }

    public CacheSettingsBuilder local() {
        remote = false;
        return this;
    }

    public CacheSettingsBuilder replicateViaCopy() {
        return this;
    }

    public CacheSettingsBuilder replicateAsynchronously() {
        return this;
    }

    public CacheSettings build() {
        return new CacheSettings(expireAfterWrite, expireAfterAccess, maxEntries, remote);
    }
}
