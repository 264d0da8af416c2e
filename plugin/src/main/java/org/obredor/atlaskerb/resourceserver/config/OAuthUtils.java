/*
 * Static helpers that read the Authorization header and a client id header from a request. They
 * return Option values, which are empty when the header is missing, lacks the expected scheme
 * prefix or carries no token.
 */
package org.obredor.atlaskerb.resourceserver.config;

import com.obtetro.servlet.http.HttpServletRequestFacade;

import io.vavr.control.Option;

import org.apache.commons.lang3.StringUtils;

public class OAuthUtils {

    static final String KSSO_OAUTH_KEY = "ksso_bearer";

    public static boolean requestHasAuthorizationHeader(HttpServletRequestFacade request) {
        return StringUtils.isNotBlank(request.getHeader("Authorization"));
    }
    public static boolean requestHasKssoJwtAuthHeaderForResourceServer(HttpServletRequestFacade request) {
        // startsWithIgnoreCase returns false for a null header, so a missing header needs no
        // separate check.
        return StringUtils.startsWithIgnoreCase(request.getHeader("Authorization"), KSSO_OAUTH_KEY);
    }

    /**
     * Returns the text after the first space: "ksso_bearer abc" gives "abc". "ksso_bearer" alone
     * gives an empty string, which the last filter turns into none.
     */
    public static Option<String> extractJwtKssoBearerTokenFromAuthHeader(HttpServletRequestFacade request){
        return Option.of(request)
                .filter(OAuthUtils::requestHasKssoJwtAuthHeaderForResourceServer)
                .map(r -> r.getHeader("Authorization"))
                .map(authzHeader -> StringUtils.substringAfter(authzHeader, " "))
                .filter(StringUtils::isNotBlank);
    }

    public static boolean requestHasCustomKssoJwtAuthHeaderForResourceServer(HttpServletRequestFacade request, String customBearerToken) {
        return StringUtils.startsWithIgnoreCase(request.getHeader("Authorization"), customBearerToken);
    }

    /**
     * Same steps as the ksso_bearer extraction, but matched against the prefix the caller
     * supplies.
     */
    public static Option<String> extractCustomBearerTokenFromAuthHeader(HttpServletRequestFacade request, String customBearerToken){
        return Option.of(request)
                .filter(req -> requestHasCustomKssoJwtAuthHeaderForResourceServer(request, customBearerToken))
                .map(r -> r.getHeader("Authorization"))
                .map(authzHeader -> StringUtils.substringAfter(authzHeader, " "))
                .filter(StringUtils::isNotBlank);
    }

    public static Option<String> obtainResourceServerClientIdFromHeaderValue(HttpServletRequestFacade request) {
        // Option.of turns a missing header into none.
        return Option.of(request)
                .flatMap(r -> Option.of(r.getHeader("KssoResourceServerClientId")))
                .filter(StringUtils::isNotBlank);
    }

}
