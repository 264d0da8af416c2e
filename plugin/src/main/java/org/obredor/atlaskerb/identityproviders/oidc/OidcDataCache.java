/*
 * Holds in-flight OIDC login data keyed by the OIDC state value. put derives the key from the
 * wrapped data's state entry, get looks it up, and pop returns it and removes it. Errors from the
 * underlying cache are logged and turned into a Failure or an empty Option rather than thrown.
 */
package org.obredor.atlaskerb.identityproviders.oidc;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import io.vavr.control.Option;
import io.vavr.control.Try;

import jakarta.inject.Inject;

import java.util.concurrent.TimeUnit;

import org.obredor.atlaskerb.utils.ErrorUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class OidcDataCache {
    private static final String CACHE_KEY = "oidcDataCache";
    private static final Logger log = LoggerFactory.getLogger(OidcDataCache.class);

    private final Cache<String, OidcDataWrapper> oidcDataCache;

    @Inject
    public OidcDataCache(@ComponentImport CacheManager cacheManager) {
        // Entries are replicated by copy across nodes, asynchronously, and expire 30 minutes after
        // being written. The size cap comes from the oidcDataCache system property, default 25000.
        // A non-numeric value makes Integer.parseInt throw, so the component fails to construct.
        this.oidcDataCache = cacheManager.<String, OidcDataWrapper>getCache(CACHE_KEY, null, new CacheSettingsBuilder()
                .remote()
                .replicateViaCopy()
                .replicateAsynchronously()
                .expireAfterWrite(30, TimeUnit.MINUTES)
                .maxEntries(Integer.parseInt(System.getProperty("oidcDataCache", "25000")))
                .build());
    }

    /**
     * A null wrapper, or data without a state entry, gives a Failure from toTry, so nothing is
     * stored and the caller sees a failed Try.
     */
    public Try<Void> put(OidcDataWrapper oidcDataWrapper) {
        return Option.of(oidcDataWrapper)
                .map(OidcDataWrapper::getOidcData)
                .flatMap(data -> data.get("state"))
                .toTry()
                .flatMap(state -> Try.run(() -> this.oidcDataCache.put(state, oidcDataWrapper))
                        .onFailure(throwable -> log.error(ErrorUtils.createErrorMessage("KSSO-IKJT1K9JTJ", "Encountered an error while initiating the OIDC login process: "), throwable)));
    }

    /**
     * The value is returned even if removing it fails; that failure is only logged.
     */
    public Option<OidcDataWrapper> pop(String state) {
        return get(state).peek(oidcDataWrapper -> Try.run(() -> this.oidcDataCache.remove(state))
                .onFailure(throwable -> log.error(ErrorUtils.createErrorMessage("KSSO-B9G1B8I9WC", "Could not remove value from cache: "), throwable)));
    }

    /**
     * A null state or an unknown key gives an empty Option. A failing cache read is logged and
     * also gives an empty Option.
     */
    public Option<OidcDataWrapper> get(String state) {
        return Option.of(state)
                .filter(this.oidcDataCache::containsKey)
                .flatMap(cachedState -> Try.of(() -> this.oidcDataCache.get(cachedState))
                        .onFailure(throwable -> log.error(ErrorUtils.createErrorMessage("KSSO-MMEVWSVUN4", "We encountered an error while resuming the OIDC login process: "), throwable))
                        .toOption());
    }
}
