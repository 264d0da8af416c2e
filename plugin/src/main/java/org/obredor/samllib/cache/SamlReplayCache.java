package org.obredor.samllib.cache;

import obredor.shaded.net.shibboleth.utilities.java.support.component.ComponentInitializationException;
import obredor.shaded.org.opensaml.storage.ReplayCache;
import obredor.shaded.org.opensaml.storage.StorageService;

/**
 * OpenSAML's replay cache over a CacheStorageService: check(context, id, expiry) is true the first
 * time an ID is seen and false for every replay until the expiry. Strict means a storage failure
 * counts as a replay.
 */
public class SamlReplayCache extends ReplayCache {

    public static class Builder {
        private boolean strict = true;
        private StorageService storageService;

        public Builder setStrict(boolean strict) {
            this.strict = strict;
            return this;
        }

        public Builder setStorageService(StorageService storageService) {
            this.storageService = storageService;
            return this;
        }

        public SamlReplayCache build() {
            SamlReplayCache cache = new SamlReplayCache();
            cache.setId(SamlReplayCache.class.getName());
            cache.setStrict(strict);
            cache.setStorage(storageService == null ? new CacheStorageService() : storageService);
            try {
                cache.initialize();
            } catch (ComponentInitializationException e) {
                throw new IllegalStateException(e);
            }
            return cache;
        }
    }
}
