/*
 * Keeps OIDC login resume state in a shared Atlassian cache, keyed by a state string, so a login
 * can continue after a round trip. put turns a ResumeState into a JSON string and stores it. pop
 * reads that string, deletes the entry, and turns it back into a ResumeState. Both methods log
 * failures under their own error code instead of throwing. put gives the caller no sign of a
 * failure, and pop returns an empty Option when it fails.
 */
package org.obredor.atlaskerb.identityproviders.oidc;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettings;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.obtetro.jsonmapping.JsonMapping;

import io.vavr.control.Option;
import io.vavr.control.Try;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.json.JSONObject;
import org.obredor.atlaskerb.utils.ErrorUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class OIDCStateCache {
    private static final String CACHE_KEY = "oidcStateCache";
    private final Cache<String, String> oidcStateCache;
    private static final Logger log = LoggerFactory.getLogger(OIDCStateCache.class);

    @Inject
    public OIDCStateCache(@ComponentImport CacheManager cacheManager) {
        // The cache is remote and replicates values by copy, asynchronously. Entries expire 30
        // minutes after they are written. The entry cap comes from the system property named by
        // CACHE_KEY and defaults to 25000. A non-numeric value makes Integer.parseInt throw
        // NumberFormatException, so construction fails.
        CacheSettings oidcStateCacheSettings = new CacheSettingsBuilder()
            .remote()
            .replicateViaCopy()
            .replicateAsynchronously()
            .expireAfterWrite(30, TimeUnit.MINUTES)
            .maxEntries(Integer.parseInt(System.getProperty(CACHE_KEY, "25000")))
            .build();

        // No loader is passed, so values only enter the cache through put.
        oidcStateCache = cacheManager.getCache(CACHE_KEY, null, oidcStateCacheSettings);
    }

    /**
     * Each step runs inside Try: object to JSONObject, then to a string, then the cache write. An
     * exception at any step skips the steps after it and is only logged.
     */
    public void put(final String stateKey, final ResumeState resumeState) {
        JsonMapping.Write.objectAsJson(resumeState)
        .mapTry(JSONObject::toString)
        .flatMapTry(jsonString -> Try.run(() ->  oidcStateCache.put(stateKey, jsonString)))
        .onFailure(throwable ->
            log.error(ErrorUtils.createErrorMessage("KSSO-IKJT1K9JTJ", "Could not resume OIDC login process. Stacktrace: " + throwable)));
    }

    /**
     * The removal runs in onSuccess, before the JSON is parsed. A stored state is therefore
     * deleted on its first pop even when its JSON then fails to parse. A second pop with the same
     * key cannot get that value back.
     */
    public Option<ResumeState> pop(final String stateKey) {
        return Try.of(() -> oidcStateCache.get(stateKey))
                .onSuccess(_stateValue -> oidcStateCache.remove(stateKey))
                .flatMapTry(json -> JsonMapping.Read.valueFromJson(json, ResumeState.class))
                .onFailure(throwable ->
                    log.error(
                        ErrorUtils.createErrorMessage("KSSO-MMEVWSVUN4", "Could not resume OIDC login process. Stacktrace: " + throwable)
                    ))
                .toOption();
    }

    /**
     * Holds what is needed to resume a login: the identity provider id, the OIDC procedure data as
     * a JSON string, a test flag and the target URL.
     */
    @JsonMapping.JsonMapper
    public static final class ResumeState {
        private final String idpId;
        String oidcProcedureDataJSONString;
        private final boolean test;
        private final String targetUrl;

        ResumeState() {
            this.idpId = null;
            this.oidcProcedureDataJSONString = null;
            this.test = false;
            this.targetUrl = null;
        }

        /**
         * The JsonProperty names bind the JSON keys that pop reads. Renaming them stops entries
         * already in the cache from mapping onto these parameters.
         */
        public ResumeState(@JsonMapping.JsonProperty("idpId") final String idpId,
                           @JsonMapping.JsonProperty("oidcProcedureDataJSONString") final String oidcProcedureDataJSONString,
                           @JsonMapping.JsonProperty("test") final boolean test,
                           @JsonMapping.JsonProperty("targetUrl") final String targetUrl
        ) {
            this.idpId = idpId;
            this.oidcProcedureDataJSONString = oidcProcedureDataJSONString;
            this.test = test;
            this.targetUrl = targetUrl;
        }

        public String getIdpId() {
            return idpId;
        }

        public String getOidcProcedureDataJSONString() {
            return oidcProcedureDataJSONString;
        }

        public boolean isTest() {
            return test;
        }

        public String getTargetUrl() {
            return targetUrl;
        }

        /**
         * Compares all four fields. hashCode uses the same four fields, so equal objects hash
         * alike.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;
            ResumeState that = (ResumeState) o;
            return test == that.test
                    && Objects.equals(idpId, that.idpId)
                    && Objects.equals(targetUrl, that.targetUrl)
                    && Objects.equals(oidcProcedureDataJSONString, that.oidcProcedureDataJSONString);
        }

        @Override
        public int hashCode() {
            return Objects.hash(test, oidcProcedureDataJSONString, idpId, targetUrl);
        }
    }
}
