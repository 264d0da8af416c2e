/*
 * Declares the service behind the REST access page: it stores, finds and deletes restricted
 * endpoints and endpoints unblocked per client IP, builds and sanitizes paths, and exports or
 * restores the rules.
 */
package org.obredor.atlaskerb.restapi.access;

import com.atlassian.activeobjects.tx.Transactional;

import io.vavr.control.Either;
import io.vavr.control.Option;
import io.vavr.control.Try;

import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.obredor.atlaskerb.config.ConfigNameSpaces;

/**
 * As an Active Objects transactional interface, each method call runs inside a transaction.
 */
@Transactional
public interface TokenEndpointService {

    /**
     * Failures come back on the left side; the access page treats a DuplicateEntryException there
     * as an already stored path.
     */
    Either<Throwable, RestrictAPIEndpoint> addRestApiTokenEndpoint(String relativePath);

    Either<Throwable, UnblockAPIEndpoint> addUnblockedRestApiTokenEndpoint(String relativePath, String clientIP);

    void deleteRestApiTokenEndpoint(RestrictAPIEndpoint endpoint);

    void deleteUnblockedRestApiTokenEndpoint(UnblockAPIEndpoint endpoint);

    List<RestrictAPIEndpoint> findAllRestApiTokenEndpoints();

    List<UnblockAPIEndpoint> findAllUnblockedRestApiTokenEndpoints();

    /**
     * Ids are taken as strings, since they arrive from request parameters.
     */
    Option<RestrictAPIEndpoint> findRestApiTokenEndpointById(String id);

    Option<UnblockAPIEndpoint> findUnblockedRestApiTokenEndpointById(String id);

    Option<RestrictAPIEndpoint> findRestApiTokenEndpointByRelativePath(String path);

    Option<UnblockAPIEndpoint> findUnblockedRestApiTokenEndpointByRelativePathAndIp(String path, String clientIP);

    Try<String> tryBuildRestPath(String endpoint);

    boolean isAnyTokenEndpointsConfigured();

    Try<String> tryBuildEntireUrlForRestEndpoint(String relativeRestPath);

    Try<String> sanitizeRelativePath(String path);

    String getAllEndpointsAsJson();

    void restoreEndpoints(Properties props, Set<ConfigNameSpaces.ConfigSubset> subsets);
}
