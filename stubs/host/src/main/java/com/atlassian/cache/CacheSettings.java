package com.atlassian.cache;

/** Stand-in for the host's cache settings: size and expiry of a cache (null: not set). */
public final class CacheSettings {
    private final Long expireAfterWrite;
    private final Long expireAfterAccess;
    private final Integer maxEntries;
    private final boolean remote;

    CacheSettings(Long expireAfterWrite, Long expireAfterAccess, Integer maxEntries, boolean remote) {
        this.expireAfterWrite = expireAfterWrite;
        this.expireAfterAccess = expireAfterAccess;
        this.maxEntries = maxEntries;
        this.remote = remote;
    }

    /** Milliseconds, or null. */
    public Long getExpireAfterWrite() {
        return expireAfterWrite;
    }

    /** Milliseconds, or null. */
    public Long getExpireAfterAccess() {
        return expireAfterAccess;
    }

    public Integer getMaxEntries() {
        return maxEntries;
    }

    public boolean isRemote() {
        return remote;
    }
}
