/*
 * Carries a username across a lost session. put stores the name in a replicated cache under a
 * random nonce and returns the nonce. get later looks the name up with that nonce, and remove
 * deletes the entry. Entries last one minute and the cache holds at most 1000 of them, so a nonce
 * must be redeemed soon after put.
 */
package org.obredor.atlaskerb.cache;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettings;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class SSOLoggedInUsernameCache {
    private static final Logger log = LoggerFactory.getLogger(SSOLoggedInUsernameCache.class);

    private static final String CACHE_KEY = "kssoSSOLoggedInUsernameCache";

    private final Cache<String, String> loggedInUsernameCache;

    private final int MAX_ENTRIES = 1000;

    private static final SecureRandom secureRandom = new SecureRandom();

    @Inject
    public SSOLoggedInUsernameCache(@ComponentImport CacheManager cacheManager) {
        // Replication is asynchronous and by copy. The one-minute expiry-after-write limits how
        // long a stored username can be reached.
        CacheSettings loggedInUserCacheSettings =
            new CacheSettingsBuilder()
                .remote()
                .replicateAsynchronously()
                .replicateViaCopy()
                .expireAfterWrite(1, TimeUnit.MINUTES)
                .maxEntries(MAX_ENTRIES)
                .build();

        loggedInUsernameCache = cacheManager.getCache(CACHE_KEY, null, loggedInUserCacheSettings);
    }

    /**
     * Put username in cache under a freshly generated nonce, and return the nonce for later lookup.
     * @param username the username to store
     * @return the nonce, or null if the username is blank
     */
    public String put(String username) {
        if (StringUtils.isBlank(username)) {
            return null;
        }

        String nonce = generateNonce();
        log.debug("Putting username {} in loggedInUsernameCache since session was destroyed during IdP login", username);
        loggedInUsernameCache.put(nonce, username);
        return nonce;
    }

    /**
     * 48 bytes from SecureRandom encode to a 64-character Base64 string with no padding, because
     * 48 is a multiple of 3. The standard alphabet is used, so the nonce may contain '+' and '/'.
     */
    private String generateNonce() {
        byte[] bytes = new byte[48];
        secureRandom.nextBytes(bytes);
        return Base64.encodeBase64String(bytes);
    }

    /**
     * Only reads the entry and does not delete it, so a nonce stays usable until remove is called
     * or the entry expires.
     */
    public String get(String key) {
        return loggedInUsernameCache.get(key);
    }

    /**
     * Returns true only when the nonce was present at the containsKey check. For an unknown or
     * already expired nonce it logs a warning and returns false.
     */
    public boolean remove(String nonce) {
        if (loggedInUsernameCache.containsKey(nonce)) {
            loggedInUsernameCache.remove(nonce);
            return true;
        } else {
            log.warn("Nonce '{}' was tried removed, but not found in loggedInUsernameCache", nonce);
        }

        return false;
    }

}
