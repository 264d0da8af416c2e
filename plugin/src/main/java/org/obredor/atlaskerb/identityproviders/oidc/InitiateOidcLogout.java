/*
 * Builds the URL a user is sent to for OIDC single logout. It creates OIDC data with the client
 * credentials, the post-logout return URL and the ID token hint, runs discovery if a discovery URL
 * is set, and asks the library to initiate single logout. A failure at any stage, a missing logout
 * URI, or one that fails URI validation falls back to the host application's own logout page under
 * the absolute base URL. Nothing is cached, and the static method keeps no state between calls.
 */
package org.obredor.atlaskerb.identityproviders.oidc;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.obtetro.oidc.OidcData;

import io.vavr.collection.HashMap;
import io.vavr.control.Either;
import io.vavr.control.Option;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.utils.ErrorUtils;
import org.obredor.atlaskerb.utils.HttpUrlUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InitiateOidcLogout {
    private static final Logger log = LoggerFactory.getLogger(InitiateOidcLogout.class);

    public static String run(OidcIdpConfiguration oidcIdpConfiguration, ApplicationProperties appProps, OidcLibWrapper oidcLibWrapper, HostApp hostApp, String idTokenFromSession, String defaultReturnUrl) {
        // The IdP's configured return URL is used when non-blank. Otherwise the caller's default
        // is used, including when the configured one is only whitespace.
        String returnUrl = StringUtils.isNotBlank(oidcIdpConfiguration.getSingleLogoutReturnURL()) ? oidcIdpConfiguration.getSingleLogoutReturnURL() : defaultReturnUrl;
        // Discovery is skipped when the data has no non-blank discovery_url. A Left from creation
        // passes through flatMap unchanged, so it is logged by both peekLeft handlers.
        Either<String, OidcData> maybeInitiateSingleLogout =
                oidcLibWrapper.createOidcData(
                        HashMap.of(
                                "client_id", oidcIdpConfiguration.getClientId(),
                                "client_secret", oidcIdpConfiguration.getClientSecret(),
                                "workaround", oidcIdpConfiguration.getOidcLibRepresentation(),
                                "discovery_url", oidcIdpConfiguration.getDiscoveryUrl(),
                                "post_logout_redirect_uri", returnUrl,
                                "id_token_hint", idTokenFromSession
                        )
                )
                        .flatMap(data -> data.get("discovery_url").filter(StringUtils::isNotBlank).isDefined() ? oidcLibWrapper.discover(data) : Either.right(data))
                        .peekLeft(errorMessage -> log.error(ErrorUtils.createErrorMessage("KSSO-AZC6ZA9DOY",
                                "Encountered an error during Single Logout. Error message trying to do discovery: " + errorMessage)))
                        .flatMap(oidcLibWrapper::initiateSingleLogout)
                        .peekLeft(errorMessage -> log.error(ErrorUtils.createErrorMessage("KSSO-YCEOOA9BJF",
                                "Error during Single Logout, something went wrong contacting the IdP: " + errorMessage)));

        // The Left message was already logged above, so only the fallback URL is returned here.
        if (maybeInitiateSingleLogout.isLeft()) {
            return appProps.getBaseUrl(UrlMode.ABSOLUTE) + hostApp.getMainLogoutPage();
        }
        Option<String> maybeLogoutUri = (maybeInitiateSingleLogout.get()).getLogoutUri();
        if (maybeLogoutUri.isEmpty()) {
            log.error(ErrorUtils.createErrorMessage("KSSO-3GE7FDW3ZC", "Single logout: Could not find logout URI."));
            return appProps.getBaseUrl(UrlMode.ABSOLUTE) + hostApp.getMainLogoutPage();
        } else if (!HttpUrlUtils.isValidAndNonEmptyUri(maybeLogoutUri.get())) {
            log.error(ErrorUtils.createErrorMessage("KSSO-EOEMVOWFUJ", "Single logout: Invalid logout URI: " + maybeLogoutUri.get()));
            return appProps.getBaseUrl(UrlMode.ABSOLUTE) + hostApp.getMainLogoutPage();
        } else {
            return maybeLogoutUri.get();
        }

    }
}
