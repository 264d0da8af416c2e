/*
 * Holds each in-flight SAML authentication state under its AuthnRequest ID in a cluster-replicated
 * Atlassian cache. Entries expire 30 minutes after being written. The entry cap is read from a
 * system property named after the cache, with 25000 as the default. remove hands a given state to
 * at most one caller.
 */
package org.obredor.atlaskerb.saml.cache;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettingsBuilder;

import java.util.concurrent.TimeUnit;

import org.obredor.samllib.spi.AuthnState;
import org.obredor.samllib.spi.AuthnStateCache;

public class AtlassianAuthnStateCache implements AuthnStateCache {

    private final Cache<String, AuthnState> cache;

    public AtlassianAuthnStateCache(final CacheManager cacheManager) {
        // The name doubles as the system property key for the entry cap; a non-numeric value makes
        // construction fail with NumberFormatException.
        final String name = AtlassianAuthnStateCache.class.getName() + ".authnStateCache";
        cache = cacheManager.getCache(
                name,
                null,
                new CacheSettingsBuilder()
                        .remote()
                        .replicateViaCopy()
                        .replicateAsynchronously()
                        .expireAfterWrite(30, TimeUnit.MINUTES)
                        .maxEntries(Integer.parseInt(System.getProperty(name, "25000"))).build()
        );
    }

    @Override
    public void put(final String authnRequestId, final AuthnState state) {
        cache.put(authnRequestId, state);
    }

    @Override
    public Object remove(final String authnRequestId) {
        AuthnState state = cache.get(authnRequestId);
        // The two-argument remove succeeds only if the key still maps to the state just read. If
        // another node or thread removed it first, this call returns null, so a state cannot be
        // consumed twice.
        if (state == null || !cache.remove(authnRequestId, state)) {
            return null;
        }
        return state;
    }
}
