/*
 * Keeps a cluster-wide cache that maps Kerberos usernames to Atlassian usernames, loaded from a
 * JSON file in a given home folder. The file must be an array of objects with kerberosUsername and
 * atlassianUsername fields. tryReadCacheFile puts every pair and then evicts any cached key that
 * the file no longer contains, so after a successful read the cache mirrors the file. Lookups go
 * straight to the cache, and nothing is loaded on a miss.
 */
package org.obredor.atlaskerb.cache;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import jakarta.inject.Inject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class KerberosUserLookupFromFileCache {
    private static final String CACHE_KEY = "kerberosUserLookupFromFileCache";

    private final Cache<String, String> kerberosUserLookupFromFileCache;

    private static final Logger log = LoggerFactory.getLogger(KerberosUserLookupFromFileCache.class);

    public static final String KERBEROS_MAPPING_FILE_NAME = "kerberosUsernameLookupFromFile.json";

    @Inject
    public KerberosUserLookupFromFileCache(@ComponentImport CacheManager cacheManager) {
        // The remote, asynchronously replicated cache is shared across cluster nodes. Values are
        // copied when replicated, and entries expire 30 days after they are written. A passed-in
        // null loader means a miss returns null.
        this.kerberosUserLookupFromFileCache = cacheManager.getCache(
                CACHE_KEY,
                null,
                new CacheSettingsBuilder()
                        .remote()
                        .replicateAsynchronously()
                        .replicateViaCopy()
                        .expireAfterWrite(30, TimeUnit.DAYS)
                        .build()
        );
    }

    public void removeElements(Collection<String> keysToRemove)
    {
        for (String key : keysToRemove) {
            kerberosUserLookupFromFileCache.remove(key);
        }
    }

    public void put(UsernameMapping usernameMapping) {
        kerberosUserLookupFromFileCache.put(usernameMapping.getRemoteUsername(), usernameMapping.getAtlassianUsername());
    }

    public String lookupUsername(String kerberosUsername) {
        return kerberosUserLookupFromFileCache.get(kerberosUsername);
    }

    public void tryReadCacheFile(File homeFolder)
    {
        File mappingFile = new File(homeFolder, KERBEROS_MAPPING_FILE_NAME);
        
        try {
            if (mappingFile.exists()) {
                log.debug("Reading cache file: " + mappingFile.getAbsolutePath());

                JSONArray jsonArray = readJsonFile(mappingFile);
                // The cache keys are snapshotted into a list before any put. Each name found in
                // the file is struck from this list, so what is left are the stale entries to
                // evict. For example, cached {x, y} and file {y} give [x] to remove.
                Collection<String> existingKeys = new ArrayList<>(kerberosUserLookupFromFileCache.getKeys());

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    // The key is read from the kerberosUsername field but stored as the remote
                    // username of the shared mapping type.
                    String remoteUsername = jsonObject.getString("kerberosUsername");
                    String atlassianUsername = jsonObject.getString("atlassianUsername");

                    UsernameMapping usernameMapping = new UsernameMapping(remoteUsername, atlassianUsername);
                    put(usernameMapping);
                    existingKeys.remove(remoteUsername);
                }

                // Eviction runs only after every entry has parsed. A bad entry throws first, so
                // the stale keys are kept.
                removeElements(existingKeys);

                log.debug("Reading mapping file done. Removing # of keys: " + existingKeys.size());
            } else {
                // When no file exists, the cache is left as it is.
                log.debug("Mapping file has not been created yet: " + mappingFile.getAbsolutePath());
            }
        }
        catch (Exception e)
        {
            log.error("Error reading mapping file", e);
            // The failure is wrapped as an unchecked exception, so callers do not have to declare
            // it.
            throw new RuntimeException("Error reading mapping file", e);
        }
    }

    private static JSONArray readJsonFile(File file) throws IOException {
        StringBuilder jsonContent = new StringBuilder();

        try (BufferedReader br = new BufferedReader(new InputStreamReader(Files.newInputStream(file.toPath()), StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) {
                jsonContent.append(line);
            }
        }

        return new JSONArray(jsonContent.toString());
    }
}
