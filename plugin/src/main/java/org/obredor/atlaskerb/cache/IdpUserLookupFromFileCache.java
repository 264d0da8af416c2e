/*
 * Keeps a cluster-wide cache that maps IdP usernames to Atlassian usernames and rebuilds it from a
 * JSON file kept in a given home folder. tryReadCacheFile reads the whole file as a JSON array of
 * objects. It writes each remoteUsername to atlassianUsername pair through put, then evicts every
 * key that the file no longer lists, so the cache ends up matching the file. lookupUsername is a
 * plain cache get, and entries expire 30 days after they are written.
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
public class IdpUserLookupFromFileCache {
    private static final String CACHE_KEY = "idpUserLookupFromFileCache";

    private final Cache<String, String> idpUserLookupFromFileCache;

    private static final Logger log = LoggerFactory.getLogger(IdpUserLookupFromFileCache.class);

    public static final String IDP_MAPPING_FILE_NAME = "idpUsernameLookupFromFile.json";

    @Inject
    public IdpUserLookupFromFileCache(@ComponentImport CacheManager cacheManager) {
        // The null loader means a miss returns null and is never computed. The cache is remote, so
        // entries are shared across the cluster and replicated asynchronously by copying the
        // values.
        this.idpUserLookupFromFileCache = cacheManager.getCache(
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

    /**
     * Removes the given keys one at a time, with no snapshot or batching.
     */
    public void removeElements(Collection<String> keysToRemove)
    {
        for (String key : keysToRemove) {
            idpUserLookupFromFileCache.remove(key);
        }
    }

    public void put(UsernameMapping usernameMapping) {
        idpUserLookupFromFileCache.put(usernameMapping.getRemoteUsername(), usernameMapping.getAtlassianUsername());
    }

    public String lookupUsername(String remoteUsername) {
        return idpUserLookupFromFileCache.get(remoteUsername);
    }

    public void tryReadCacheFile(File homeFolder)
    {
        File mappingFile = new File(homeFolder, IDP_MAPPING_FILE_NAME);
        
        try {
            if (mappingFile.exists()) {
                log.debug("Reading cache file: " + mappingFile.getAbsolutePath());

                JSONArray jsonArray = readJsonFile(mappingFile);
                // The keys are copied before the loop so that the keys the file still contains can
                // be struck off. For example, if the cache holds {a, b} and the file lists {b, c},
                // then b and c are put, the list shrinks to [a], and only a is evicted.
                Collection<String> existingKeys = new ArrayList<>(idpUserLookupFromFileCache.getKeys());

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    // getString throws if the field is missing. The exception is caught below and
                    // rethrown. Pairs already put stay in the cache, and no stale key is evicted.
                    String remoteUsername = jsonObject.getString("remoteUsername");
                    String atlassianUsername = jsonObject.getString("atlassianUsername");

                    UsernameMapping usernameMapping = new UsernameMapping(remoteUsername, atlassianUsername);
                    // If the file lists the same remote username twice, the later entry overwrites
                    // the earlier one.
                    put(usernameMapping);
                    existingKeys.remove(remoteUsername);
                }

                removeElements(existingKeys);

                log.debug("Reading mapping file done. Removing # of keys: " + existingKeys.size());
            } else {
                // A missing file leaves the cache as it was rather than clearing it.
                log.debug("Mapping file has not been created yet: " + mappingFile.getAbsolutePath());
            }
        } catch (Exception e) {
            log.error("Error reading mapping file", e);
            throw new RuntimeException("Error reading mapping file", e);
        }
    }

    private static JSONArray readJsonFile(File file) throws IOException {
        StringBuilder jsonContent = new StringBuilder();

        try (BufferedReader br = new BufferedReader(new InputStreamReader(Files.newInputStream(file.toPath()), StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) {
                // readLine drops the line breaks, so the lines are joined directly. JSON treats
                // those breaks as whitespace, so the parsed result is the same.
                jsonContent.append(line);
            }
        }

        return new JSONArray(jsonContent.toString());
    }
}
