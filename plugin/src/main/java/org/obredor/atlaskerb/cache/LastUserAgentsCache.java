/*
 * Records distinct, non-blank User-Agent strings in a cluster-wide cache that is used as a set.
 * Each key maps to true. The cache settings cap it at 100 entries, with expiry 30 days after a
 * write. Callers can read the stored strings back, capped at 100 in a list, or empty the cache.
 */
package org.obredor.atlaskerb.cache;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class LastUserAgentsCache {

    private static final String CACHE_KEY = "kssoLogLastUserAgentsCache";
    private final Cache<String, Boolean> userAgentCache;
    private static final int MAX_ENTRIES = 100;

    @Inject
    public LastUserAgentsCache(@ComponentImport CacheManager cacheManager) {
        // maxEntries and the 30-day write expiry are left to the cache implementation to enforce.
        // Nothing here evicts entries by hand.
        this.userAgentCache = cacheManager.getCache(
                CACHE_KEY,
                null,
                new CacheSettingsBuilder()
                        .remote()
                        .replicateAsynchronously()
                        .replicateViaCopy()
                        .expireAfterWrite(30, TimeUnit.DAYS)
                        .maxEntries(MAX_ENTRIES)
                        .build()
        );
    }

    public void clear()
    {
        userAgentCache.removeAll();
    }

    public void put(String userAgent) {
        // Skipping keys that are already present means a repeat visit does not rewrite the entry,
        // so its 30-day expiry still counts from the first put.
        if (StringUtils.isBlank(userAgent) || userAgentCache.containsKey(userAgent))
            return;

        userAgentCache.put(userAgent, true);
    }

    public Collection<String> getValues()
    {
        return userAgentCache.getKeys();
    }

    public List<String> lastUserAgents() {
        // The limit matches MAX_ENTRIES, so the list has at most 100 elements. The order is
        // whatever getKeys returns.
        return getValues().stream()
                .limit(MAX_ENTRIES)
                .collect(ArrayList::new, ArrayList::add, ArrayList::addAll);
    }
}
