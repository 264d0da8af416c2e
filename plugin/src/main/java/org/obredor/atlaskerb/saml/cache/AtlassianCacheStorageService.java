/*
 * Backs the SAML replay check with a cluster-replicated Atlassian cache that keeps only an expiry
 * time for each "context:key". Entries are dropped one hour after being written, and the entry cap
 * comes from a system property named after the cache, defaulting to 25000. create refuses a key
 * whose stored expiry is still in the future, which is how a repeated message is detected. read
 * reports only that expiry.
 */
package org.obredor.atlaskerb.saml.cache;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettingsBuilder;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.concurrent.TimeUnit;

import obredor.shaded.org.opensaml.storage.StorageRecord;

import org.jetbrains.annotations.NotNull;
import org.obredor.samllib.cache.CacheStorageService;

public class AtlassianCacheStorageService extends CacheStorageService {

    private final Cache<String, Long> cache;

    public AtlassianCacheStorageService(final CacheManager cacheManager) {
        super();
        // Sets the parent's context, key and value size limits to Integer.MAX_VALUE.
        setContextSize(Integer.MAX_VALUE);
        setKeySize(Integer.MAX_VALUE);
        setValueSize(Integer.MAX_VALUE);
        final String name = AtlassianCacheStorageService.class.getName() + ".samlReplayCache";
        cache = cacheManager.getCache(
                name,
                null,
                new CacheSettingsBuilder()
                        .remote()
                        .replicateViaCopy()
                        .replicateAsynchronously()
                        .expireAfterWrite(1, TimeUnit.HOURS)
                        .maxEntries(Integer.parseInt(System.getProperty(name, "25000"))).build()
        );
    }

    /**
     * Example: with a stored expiry one second ahead of now, the call returns false. Once the
     * expiry has passed, replace swaps in the new expiry only if the entry is unchanged. When two
     * callers race, only the first replace returns true.
     */
    public boolean create(@Nonnull String context, @Nonnull String key, @NotNull String value, @Nullable Long expiration) {
        final String k = getKey(context, key);
        final Long stored = cache.putIfAbsent(k, expiration);
        if (stored != null) {
            if (System.currentTimeMillis() < stored) {
                return false;
            }
            return cache.replace(k, stored, expiration);
        }
        return true;
    }

    /**
     * Context and key are joined with a colon, so "ctx" and "id" are stored as "ctx:id".
     */
    protected String getKey(String context, String key) {
        return context + ":" + key;
    }

    @Nullable
    public StorageRecord read(@Nonnull String context, @Nonnull String key) {
        final Long expiration = cache.get(getKey(context, key));
        if (expiration == null) {
            return null;
        }
        // Only the expiry is kept, so the record carries the fixed value "x" together with the
        // stored expiration.
        return new StorageRecord("x", expiration);
    }
}
