/*
 * Stores two kinds of REST path records in Active Objects: paths restricted to API-token
 * authentication, and path plus client-IP pairs that are unblocked. Adding a record first
 * normalizes the incoming path with sanitizeRelativePath, then rejects duplicates, then derives
 * the "/rest" path and the full URL from the application base URL, and finally saves the row. Both
 * full listings are read through a one-minute cache, which is cleared by successful adds and
 * deletes and by each restore. Restricted endpoints can be exported as JSON and restored from
 * backup properties; the old rows are removed only if every imported row succeeded.
 */
package org.obredor.atlaskerb.restapi.access;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.obtetro.jsonmapping.JsonMapping;

import io.vavr.control.Either;
import io.vavr.control.Option;
import io.vavr.control.Try;

import jakarta.inject.Inject;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import net.java.ao.Query;

import org.json.JSONObject;
import org.obredor.atlaskerb.config.ConfigNameSpaces;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.utils.DatabaseUtils;
import org.obredor.atlaskerb.utils.ErrorUtils;
import org.obredor.atlaskerb.utils.HttpUrlUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class TokenEndpointServiceImpl implements TokenEndpointService{

    private final Logger log = LoggerFactory.getLogger(this.getClass());
    private final ActiveObjects ao;
    private final HostApp hostApp;
    /**
     * Segment placed between the base URL and the relative path in both derived paths.
     */
    private final String REST;
    private final String baseUrl;
    private final String baseUrlURIPath;
    /**
     * Holds both full lists under the fixed keys "allTokenEndpoints" and
     * "allUnblockedTokenEndpoints", typed Object so that one cache serves both. Entries expire one
     * minute after being written, so changes that bypass this class show up within a minute;
     * changes made here clear the cache at once.
     */
    private final Cache<String, Object> oneMinuteCache;

    @Inject
    public TokenEndpointServiceImpl(
            @ComponentImport ActiveObjects activeObjects,
            @ComponentImport ApplicationProperties applicationProperties,
            HostAppFactory hostAppFactory
    ) {
        ao = activeObjects;
        // The absolute base URL is both the prefix of every stored complete URL and the source of
        // baseUrlURIPath.
        baseUrl = applicationProperties.getBaseUrl(UrlMode.ABSOLUTE);
        baseUrlURIPath = Try.of(() -> new URI(baseUrl))
                .mapTry(URI::getPath)
                .getOrElse("");
        hostApp = hostAppFactory.getInstance();
        REST = "/rest";
        this.oneMinuteCache = CacheBuilder.newBuilder().expireAfterWrite(1, TimeUnit.MINUTES).build();
    }

    @Override
    public Either<Throwable, RestrictAPIEndpoint> addRestApiTokenEndpoint(String relativePath) {
        // The steps run in order: sanitize, duplicate check on the sanitized path, length checks
        // on the derived paths, insert, then log and clear the cache. Any failure skips the later
        // steps, and fold turns the Try into an Either with the Throwable on the left and the
        // saved entity on the right.
        return sanitizeRelativePath(relativePath)
                .onFailure(NullPointerException.class, throwable -> log.warn("Could not create API token " +
                        "restricted REST API endpoint: ", throwable))
                .filterTry(
                        relPath -> findRestApiTokenEndpointByRelativePath(relPath).isEmpty(),
                        relPath -> new DuplicateEntryException("Could not save API token restricted REST API endpoint " +
                                "because the entry '" + tryBuildEntireUrlForRestEndpoint(relPath).getOrElse(relPath) +
                                "' is a duplicate."))
                .onFailure(DuplicateEntryException.class, duplicateEntryException -> log.warn(duplicateEntryException.getMessage()))
                .mapTry(relPathValidated -> {
                    // Throwing inside mapTry turns a failed or too-long derived path into a
                    // failure of the whole chain, before any row is created.
                    String restPathValidated = tryBuildRestPath(relPathValidated)
                            .filterTry(DatabaseUtils::isValidAOVarcharEntry)
                            .getOrElseThrow(() -> new IllegalArgumentException("Invalid input. Cannot " +
                                    "save REST endpoint."));
                    String entirePathValidated = tryBuildEntireUrlForRestEndpoint(relPathValidated)
                            .filterTry(DatabaseUtils::isValidAOVarcharEntry)
                            .getOrElseThrow(() -> new IllegalArgumentException("Invalid input. Cannot " +
                                    "save REST endpoint."));

                    // ao.create inserts the row at this point; the setters fill the in-memory
                    // values and save() writes them.
                    var restApiRestrictedUrl = ao.create(RestrictAPIEndpoint.class);
                    restApiRestrictedUrl.setRelativePath(relPathValidated);
                    restApiRestrictedUrl.setInternalPathRest(restPathValidated);
                    restApiRestrictedUrl.setCompleteUrl(entirePathValidated);

                    restApiRestrictedUrl.save();
                    return restApiRestrictedUrl;
                })
                .onFailure(throwable -> log.warn("Failed to create API token restricted token endpoint: " + throwable))
                .onSuccess(restrictAPIEndpoint -> {
                    log.info("Successfully restricted the REST API path '" + restrictAPIEndpoint.getCompleteUrl() + "' " +
                            "to API token authentication.");
                    // Clearing the cache lets findAllRestApiTokenEndpoints see the new row at once
                    // instead of after up to a minute.
                    oneMinuteCache.invalidateAll();
                })
                .fold(Either::left, Either::right);
    }

    @Override
    public Either<Throwable, UnblockAPIEndpoint> addUnblockedRestApiTokenEndpoint(String relativePath, String clientIP) {
        // Follows the same flow as addRestApiTokenEndpoint, but duplicates are keyed on the path
        // and clientIP together, so one path can be unblocked for several IPs. clientIP is stored
        // exactly as passed.
        return sanitizeRelativePath(relativePath)
                .onFailure(NullPointerException.class, throwable -> log.warn("Could not create unblocked API token " +
                        "unblocked REST API endpoint: ", throwable))
                .filterTry(
                        relPath -> findUnblockedRestApiTokenEndpointByRelativePathAndIp(relPath, clientIP).isEmpty(),
                        relPath -> new DuplicateEntryException("Could not save API token unblocked REST API endpoint " +
                                "because the entry '" + tryBuildEntireUrlForRestEndpoint(relPath).getOrElse(relPath) +
                                "' is a duplicate."))
                .onFailure(DuplicateEntryException.class, duplicateEntryException -> log.warn(duplicateEntryException.getMessage()))
                .mapTry(relPathValidated -> {
                    String restPathValidated = tryBuildRestPath(relPathValidated)
                            .filterTry(DatabaseUtils::isValidAOVarcharEntry)
                            .getOrElseThrow(() -> new IllegalArgumentException("Invalid input. Cannot " +
                                    "save REST endpoint."));
                    String entirePathValidated = tryBuildEntireUrlForRestEndpoint(relPathValidated)
                            .filterTry(DatabaseUtils::isValidAOVarcharEntry)
                            .getOrElseThrow(() -> new IllegalArgumentException("Invalid input. Cannot " +
                                    "save unblocked REST endpoint."));

                    var unblockedRestApiRestrictedUrl = ao.create(UnblockAPIEndpoint.class);
                    unblockedRestApiRestrictedUrl.setRelativePath(relPathValidated);
                    unblockedRestApiRestrictedUrl.setInternalPathRest(restPathValidated);
                    unblockedRestApiRestrictedUrl.setCompleteUrl(entirePathValidated);
                    unblockedRestApiRestrictedUrl.setClientIP(clientIP);

                    unblockedRestApiRestrictedUrl.save();
                    return unblockedRestApiRestrictedUrl;
                })
                .onFailure(throwable -> log.warn("Failed to create unblocked API token unblocked token endpoint: " + throwable))
                .onSuccess(unblockedRestrictAPIEndpoint -> {
                    log.info("Successfully unblocked the REST API path '" + unblockedRestrictAPIEndpoint.getCompleteUrl() + "' " +
                            "to API token authentication.");
                    oneMinuteCache.invalidateAll();
                })
                .fold(Either::left, Either::right);
    }

    @Override
    public Try<String> tryBuildRestPath(String relPathValidated) {
        // For example, "/api/2/issue" becomes "/rest/api/2/issue". A null argument makes concat
        // throw, and the Try captures it.
        return Try.of(() -> HttpUrlUtils.sanitizeUrlForTrailingSlashes(REST.concat(relPathValidated)));
    }

    @Override
    public Try<String> tryBuildEntireUrlForRestEndpoint(String sanitizedRelativePath) {
        return Try.of(() -> REST.concat(sanitizedRelativePath))
                .mapTry(HttpUrlUtils::sanitizeUrlForTrailingSlashes)
                .mapTry(baseUrl::concat);
    }

    @Override
    public Try<String> sanitizeRelativePath(String relativePath) {
        // URI::getPath drops any scheme, host, query and fragment. The base path is stripped
        // before "/rest" because that is the order they appear in a full URL, for example
        // "/jira/rest/api/2" to "/rest/api/2" to "/api/2". A leading "/" is then ensured. The
        // length check runs on the unencoded value, and the result is URL-encoded last, so stored
        // relative paths are in encoded form.
        return HttpUrlUtils.tryNormalizeURI(relativePath)
                .mapTry(URI::getPath)
                .map(uri -> HttpUrlUtils.stripPrefixFromUri(uri, baseUrlURIPath))
                .map(uri -> HttpUrlUtils.stripPrefixFromUri(uri, REST))
                .mapTry(HttpUrlUtils::sanitizeUrlForTrailingSlashes)
                .mapTry(subPath -> HttpUrlUtils.addPrefixIfNotInPath(subPath, "/"))
                .filterTry(DatabaseUtils::isValidAOVarcharEntry)
                .mapTry(HttpUrlUtils::urlEncode);
    }

    @Override
    public boolean isAnyTokenEndpointsConfigured() {
        // Reads the cached list, so frequent calls rarely reach the database.
        return !findAllRestApiTokenEndpoints().isEmpty();
    }

    @Override
    public void deleteRestApiTokenEndpoint(RestrictAPIEndpoint restApiRestrictedUrl) {
        // A failed delete is only logged, never thrown, and the cache is cleared only when the
        // delete succeeds.
        try {
            ao.delete(restApiRestrictedUrl);
            oneMinuteCache.invalidateAll();
        } catch (Exception e) {
            log.warn("Failed to delete restricted rest api url: " + e);
        }
    }

    @Override
    public void deleteUnblockedRestApiTokenEndpoint(UnblockAPIEndpoint unblockApiRestrictedUrl) {
        try {
            ao.delete(unblockApiRestrictedUrl);
            oneMinuteCache.invalidateAll();
        } catch (Exception e) {
            log.warn("Failed to delete unblocked rest api url: " + e);
        }
    }

    @Override
    public List<RestrictAPIEndpoint> findAllRestApiTokenEndpoints() {
        // On a cache miss, the loader queries all rows ordered by RELATIVE_PATH descending and
        // stores them as a vavr List. The cast is needed because the cache values are typed
        // Object. Loader failures wrapped as ExecutionException are logged at debug level, and any
        // failure yields an empty list instead of an exception.
        return Try.of(() -> (io.vavr.collection.List<RestrictAPIEndpoint>) oneMinuteCache.get("allTokenEndpoints", () ->
                    io.vavr.collection.List.of(ao.find(RestrictAPIEndpoint.class, Query.select().order("RELATIVE_PATH DESC")))
        ))
        .onFailure(ExecutionException.class, t -> log.debug("Unexpected error fetching all Token Endpoints", t))
        .getOrElse(io.vavr.collection.List.empty())
        .asJava();
    }

    @Override
    public List<UnblockAPIEndpoint> findAllUnblockedRestApiTokenEndpoints() {
        // Uses a different key from the restricted list because both lists share one cache.
        return Try.of(() -> (io.vavr.collection.List<UnblockAPIEndpoint>) oneMinuteCache.get("allUnblockedTokenEndpoints", () ->
                        io.vavr.collection.List.of(ao.find(UnblockAPIEndpoint.class, Query.select().order("RELATIVE_PATH DESC")))
        ))
        .onFailure(ExecutionException.class, t -> log.debug("Unexpected error fetching all unblocked REST URL Endpoints", t))
        .getOrElse(io.vavr.collection.List.empty())
        .asJava();
    }

    @Override
    public Option<RestrictAPIEndpoint> findRestApiTokenEndpointById(String id) {
        // A null or non-numeric id makes Integer.parseInt throw; the Try captures it, logs it and
        // falls back to an empty array, which gives none.
        var restApiRestrictedUrls = Try.of(() -> ao.find(RestrictAPIEndpoint.class, Query.select().where("ID = ?", Integer.parseInt(id))))
                .onFailure(throwable -> log.warn("Failed to read API Token restricted endpoint by ID from AO: " + throwable))
                .getOrElse(new RestrictAPIEndpoint[]{});
        // A result is returned only for exactly one row; zero rows give none.
        if (restApiRestrictedUrls.length == 1) {
            return Option.of(restApiRestrictedUrls[0]);
        }
        return Option.none();
    }

    @Override
    public Option<UnblockAPIEndpoint> findUnblockedRestApiTokenEndpointById(String id) {
        var unblockApiRestrictedUrls = Try.of(() -> ao.find(UnblockAPIEndpoint.class, Query.select().where("ID = ?", Integer.parseInt(id))))
                .onFailure(throwable -> log.warn("Failed to read API Token unblocked endpoint by ID from AO: " + throwable))
                .getOrElse(new UnblockAPIEndpoint[]{});
        if (unblockApiRestrictedUrls.length == 1) {
            return Option.of(unblockApiRestrictedUrls[0]);
        }
        return Option.none();
    }

    @Override
    public Option<RestrictAPIEndpoint> findRestApiTokenEndpointByRelativePath(String relativePath) {
        // Exact match on the stored value, which is sanitized and URL-encoded, so callers must
        // pass the sanitized form, as addRestApiTokenEndpoint does.
        var restApiRestrictedUrls = Try.of(() -> ao.find(RestrictAPIEndpoint.class,
                        Query.select().where("RELATIVE_PATH = ?", relativePath)))
                .onFailure(throwable -> log.warn("Failed to read API Token restricted endpoint by RELATIVE_PATH from AO: " + throwable))
                .getOrElse(new RestrictAPIEndpoint[]{});
        if (restApiRestrictedUrls.length == 1) {
            return Option.of(restApiRestrictedUrls[0]);
        }
        return Option.none();
    }

    @Override
    public Option<UnblockAPIEndpoint> findUnblockedRestApiTokenEndpointByRelativePathAndIp(String relativePath, String clientIp) {
        // Both the path and the IP must match, which makes the pair the duplicate key for
        // unblocked entries.
        var unblockRestApiRestrictedUrls = Try.of(() -> ao.find(UnblockAPIEndpoint.class,
                        Query.select().where("RELATIVE_PATH = ? AND CLIENT_IP = ?", relativePath, clientIp)))
                .onFailure(throwable -> log.warn("Failed to read unblocked API Token endpoint by RELATIVE_PATH from AO: " + throwable))
                .getOrElse(new UnblockAPIEndpoint[]{});
        if (unblockRestApiRestrictedUrls.length == 1) {
            return Option.of(unblockRestApiRestrictedUrls[0]);
        }
        return Option.none();
    }

    @Override
    public String getAllEndpointsAsJson() {
        // Each restricted endpoint is serialized on its own and stored as a JSON string inside the
        // "allEndpoints" array, for example {"allEndpoints":["{...}","{...}"]}. If one
        // serialization fails, the onFailure callback throws, which aborts the whole export, and
        // the outer Try logs the error and returns "". Unblocked endpoints are not included.
        return Try.of(() -> {
            JSONObject allRestrictApiEndpoints = new JSONObject();

            List<String> endpointsInJson = io.vavr.collection.List
                    .ofAll(findAllRestApiTokenEndpoints())
                    .map(endpoint -> JsonMapping.Write.objectAsJson(endpoint, RestrictAPIEndpoint.class)
                            .mapTry(JSONObject::toString)
                            .onFailure(throwable -> {
                                throw new ErrorUtils.KssoException("Failed to write RestrictAPIEndpoint JSON", throwable);
                            })
                            .getOrElse(""))
                    .asJava();

            allRestrictApiEndpoints.put("allEndpoints", endpointsInJson);
            return allRestrictApiEndpoints.toString();
        })
        .onFailure(throwable -> log.warn(ErrorUtils.createErrorMessage("KSSO-LW1G74VNUK",
                "Could not transform restrict API Endpoints to JSON for backup: "), throwable))
        .getOrElse("");
    }

    @Override
    public void restoreEndpoints(Properties props, Set<ConfigNameSpaces.ConfigSubset> configOptions) {
        // A null selection means nothing is restored.
        if (configOptions == null) {
            return;
        }

        if (configOptions.contains(ConfigNameSpaces.ConfigSubset.API_TOKENS)) {
            try {
                // Reads the property that holds the "allEndpoints" JSON produced by
                // getAllEndpointsAsJson.
                String json = props.getProperty("restrictAPIEndpoints");
                // If the property does not parse to a list, nothing is restored and the existing
                // endpoints stay.
                List<String> endpointsFromJson = JsonMapping.Write.stringAsJson(json)
                        .flatMapTry(JsonMapping.Read::mapFromJsonObject)
                        .mapTry(jsonObject -> jsonObject.get("allEndpoints"))
                        .<ArrayList<String>>mapTry(listOfTokens -> (ArrayList<String>) listOfTokens)
                        .filter(Objects::nonNull)
                        .get();

                // If the parse fails, get() above throws, and the catch below logs it without
                // changing any rows.
                restoreEndpoints(endpointsFromJson);

            } catch (Exception e) {
                log.warn(ErrorUtils.createErrorMessage("KSSO-V1I12GX3HG", "Unable to restore restrict API Endpoints from backup: "), e);
            }
        }
    }

    /**
     * The existing rows are listed before any import, so the rows added below are never in the
     * delete list. Import does no duplicate check. When every entry succeeds, the old rows are
     * deleted and the backup replaces them. When any entry fails, the old rows and the imported
     * rows both remain. An empty list imports nothing and then deletes all existing restricted
     * endpoints.
     */
    private void restoreEndpoints(List<String> restoredEndpoints) {
        List<RestrictAPIEndpoint> endpoints = findAllRestApiTokenEndpoints();

        var tryList = new ArrayList<Try<Void>>();
        for (String json: restoredEndpoints) {
            tryList.add(addEndpointFromJson(json));
        }
        // Every entry is attempted before this check, so a single failure does not stop the others
        // from being imported.
        boolean someFailed = io.vavr.collection.List.ofAll(tryList).exists(Try::isFailure);

        if (!someFailed) {
            deleteEndpoints(endpoints);
        } else {
            log.error(ErrorUtils.createErrorMessage("KSSO-IHE64TJZPC",
                    "Not deleting existing restrict API Endpoints since import of some failed from backup."));
        }
        // The cache is cleared in both branches, because rows were added in either case.
        oneMinuteCache.invalidateAll();
    }

    private void deleteEndpoints(List<RestrictAPIEndpoint> endpoints) {
        // The loop stops at the first failing delete; rows already deleted stay deleted, and the
        // rest remain.
        try {
            for (RestrictAPIEndpoint endpoint: endpoints) {
                ao.delete(endpoint);
            }
        } catch (Exception e) {
            log.error(ErrorUtils.createErrorMessage("KSSO-E72CSMKWN7",
                    "Could not delete restrict API Endpoints upon import from backup: "), e);
        }
    }

    private Try<Void> addEndpointFromJson(String json) {
        return Try.run(() -> {
                    // The row is created before the JSON is read and is deleted again if populating
                    // fails.
                    RestrictAPIEndpoint restrictAPIEndpoint = ao.create(RestrictAPIEndpoint.class);
                    // get() rethrows a population failure, so the Try.run fails and save() is
                    // skipped for the row that was just deleted.
                    JsonMapping.Write.stringAsJson(json)
                            .flatMapTry(jsonObject ->
                                    JsonMapping.Read.populateInstanceFromJson(
                                            jsonObject,
                                            restrictAPIEndpoint,
                                            RestrictAPIEndpoint.class
                                    )
                            )
                            .onFailure(throwable -> log.warn(ErrorUtils.createErrorMessage("KSSO-TPCPEAGFVI",
                                    "Failed to restore data from JSON: "),
                                    throwable))
                            .onFailure(throwable -> ao.delete(restrictAPIEndpoint))
                            .get();
                    // Writes the values populated from the JSON into the row that ao.create
                    // inserted.
                    restrictAPIEndpoint.save();
                }
        ).onFailure(e -> log.error(ErrorUtils.createErrorMessage("KSSO-7D2X7V21FY",
                "Unable to restore restrict API Endpoint from backup: "), e));
    }

    /**
     * A checked exception used as the failure value for duplicates, so callers can tell a
     * duplicate apart from other Left values by its type.
     */
    public static class DuplicateEntryException extends Exception {
        public DuplicateEntryException(String message) {
            super(message);
        }
    }
}
