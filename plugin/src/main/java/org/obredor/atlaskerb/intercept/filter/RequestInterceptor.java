/*
 * Picks an authentication outcome for each incoming servlet request by walking an ordered list of
 * Intercept keys supplied by the caller. intercept turns each key into an InterceptAuthStrategy
 * lambda through selectInterceptStrategy, applies it to the request and response, and returns the
 * first result whose type is not NEXT_INTERCEPT. The strategies cover host-app auth tokens,
 * limiting the REST API to tokens, license checks, password-login bookkeeping, anonymous browsing
 * sessions, API tokens, JWTs validated as an OAuth resource server, a username taken from a
 * header, existing logins, Kerberos and federated SSO. The strategies share only the collaborators
 * injected at construction, and all of those fields are final.
 */
package org.obredor.atlaskerb.intercept.filter;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.exception.FailedAuthenticationException;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.sal.api.web.context.HttpContext;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.obtetro.oidc.OidcData;
import com.obtetro.servlet.http.AuthContextPreservableHttpServletRequest;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;
import com.obtetro.servlet.http.HttpSessionFacade;
import com.obtetro.servlet.http.StatusPreservableHeaderAwareResponse;

import io.jsonwebtoken.Claims;
import io.vavr.Tuple;
import io.vavr.collection.HashMap;
import io.vavr.collection.HashSet;
import io.vavr.control.Either;
import io.vavr.control.Option;
import io.vavr.control.Try;
import io.vavr.control.Validation;

import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.Principal;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.json.JSONArray;
import org.json.JSONObject;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.ManualLoginEvent;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.UserMappingUtils;
import org.obredor.atlaskerb.apitokens.ApiTokenService;
import org.obredor.atlaskerb.diagnostics.AuditLogFacade;
import org.obredor.atlaskerb.diagnostics.FailureListener;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.UsernameSearchResult;
import org.obredor.atlaskerb.identityproviders.enums.UsernameAttribute;
import org.obredor.atlaskerb.identityproviders.model.GroupMembershipChangeResult;
import org.obredor.atlaskerb.identityproviders.oidc.OidcIdpConfiguration;
import org.obredor.atlaskerb.identityproviders.oidc.OidcLibWrapper;
import org.obredor.atlaskerb.intercept.model.AuthMethod;
import org.obredor.atlaskerb.intercept.model.Intercept;
import org.obredor.atlaskerb.intercept.model.InterceptExitCondition;
import org.obredor.atlaskerb.intercept.model.InterceptResult;
import org.obredor.atlaskerb.intercept.strategy.InterceptAuthStrategy;
import org.obredor.atlaskerb.intercept.strategy.KerberosFilterCoreStrategy;
import org.obredor.atlaskerb.kerberos.PrincipalEntry;
import org.obredor.atlaskerb.resourceserver.config.OAuthUtils;
import org.obredor.atlaskerb.resourceserver.config.ResourceServerConfManager;
import org.obredor.atlaskerb.resourceserver.config.model.OAuthResourceServer;
import org.obredor.atlaskerb.restapi.access.RestrictAPIEndpoint;
import org.obredor.atlaskerb.restapi.access.TokenEndpointService;
import org.obredor.atlaskerb.restapi.access.UnblockAPIEndpoint;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.saml.SsoScriptLoginHookUrlReadingCondition;
import org.obredor.atlaskerb.userlookup.UserLookupService;
import org.obredor.atlaskerb.utils.HttpUrlUtils;
import org.obredor.atlaskerb.utils.InternetAddressUtils;
import org.obredor.atlaskerb.utils.KssoStringUtils;
import org.obredor.atlaskerb.utils.ListParseUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every collaborator is fixed in the constructor, so each strategy lambda built later reads the
 * same managers and services and holds no state of its own.
 */
public class RequestInterceptor {

    private static final Logger log = LoggerFactory.getLogger(RequestInterceptor.class);

    /**
     * A separate logger named after ManualLoginEvent, used only by handleTraditionalLogin.
     * Password-login attempts can therefore be routed or filtered apart from the ordinary debug
     * output of `log`.
     */
    private static final Logger manualLoginLog = LoggerFactory.getLogger(ManualLoginEvent.class);

    private final KerbConfManager kerbConfManager;
    private final AuditLogFacade auditLogFacade;
    private final IdpConfManager idpConfManager;
    private final ResourceServerConfManager resourceServerConfManager;
    private final HostApp hostApp;

    private final SsoScriptLoginHookUrlReadingCondition loginScriptCondition;

    private final ApiTokenService apiTokenService;

    private final TokenEndpointService tokenEndpointService;

    private final UserLookupService userLookupService;

    /**
     * Built once in the constructor and returned as-is for the KERBEROS key, unlike the other
     * strategies, which are new lambdas on every lookup.
     */
    private final KerberosFilterCoreStrategy kerberosFilterCore;

    /**
     * Obtained once from the factory and shared by the audience-based resource-server search and
     * by JWT validation in authenticateWithJwtAsResourceServer.
     */
    private final OidcLibWrapper oidcLibWrapper;

    /**
     * Copies most collaborators out of the dependency bucket a single time. The audit log facade
     * and the login-script condition are passed in directly instead.
     */
    public RequestInterceptor(HttpContext httpContext,
                              FailureListener failureListener,
                              AuditLogFacade auditLogFacade,
                              RequireAdminServletDependencyBucket dependencies,
                              SsoScriptLoginHookUrlReadingCondition ssoScriptLoginHookUrlReadingCondition
    ) {
        this.kerbConfManager = dependencies.getKerbConfManager();
        this.apiTokenService = dependencies.getApiTokenService();
        this.tokenEndpointService = dependencies.getTokenEndpointService();
        this.auditLogFacade = auditLogFacade;
        this.userLookupService = dependencies.getUserLookupService();
        this.hostApp = dependencies.getHostApp();
        this.idpConfManager = dependencies.getIdpConfManager();
        this.resourceServerConfManager = dependencies.getResourceServerConfManager();
        this.loginScriptCondition = ssoScriptLoginHookUrlReadingCondition;
        // getInstance is called here only, so every strategy in this object uses the same wrapper
        // instance.
        this.oidcLibWrapper = dependencies.getOidcLibWrapperFactory().getInstance();

        // The Kerberos strategy receives the same failure listener, audit facade and dependency
        // bucket, so its auditing and lookups go through the same services as the strategies in
        // this class.
        kerberosFilterCore = new KerberosFilterCoreStrategy(failureListener, auditLogFacade, dependencies);
    }

    /**
     * Maps one key to its strategy. Keys without their own case fall to the default, which always
     * continues, so an unrecognised entry in the order list is skipped rather than ending the
     * chain.
     */
    private @NonNull InterceptAuthStrategy selectInterceptStrategy(
            final Intercept intercept) {
        switch (intercept) {
            case OTHER_AUTH_TOKEN:
                return otherAuthTokens();
            case REQUIRE_API_TOKEN_FOR_REST_API_ACCESS:
                return restrictRestApiToTokens();
            case LICENSE:
                return checkLicense();
            case HANDLE_TRADITIONAL_LOGIN:
                return handleTraditionalLogin();
            case ANONYMOUS_BROWSING:
                return authenticatedAnonymousBrowsing();
            case API_TOKEN:
                return authenticateWithApiToken();
            case OAUTH_RESOURCE_SERVER:
                return authenticateWithJwtAsResourceServer();
            case USERNAME_FROM_HEADER:
                return usernameFromHeader();
            case ALREADY_LOGGED_IN:
                return alreadyLoggedIn();
            case KERBEROS:
                return kerberosFilterCore;
            case FEDERATED_SSO:
                return federatedSso();
            case REQUIRE_AUTHENTICATION_FOR_REST_API:
                return requireAuthenticationForRestApi();
            case PASS_DOWN_FILTER_CHAIN:
                // An unconditional stop: when this key appears in the order list, no key after it
                // is ever evaluated.
                return (req, resp) -> InterceptResult.passDownFilterChain();
            default:
                return (req, resp) -> InterceptResult.continueNext();
        }
    }

    /**
     * Ends the chain when the host app recognises its own auth token on the request, so no later
     * strategy in the order list runs for that request.
     */
    private InterceptAuthStrategy otherAuthTokens() {
        return (request, response) -> {
            if (hostApp.isAuthTokenRequest(request)) {
                log.debug("Not processing request because it already has auth tokens. Passing down " +
                        "filter chain...");
                return InterceptResult.passDownFilterChain();
            } else {
                return InterceptResult.continueNext();
            }
        };
    }

    /**
     * getUsernameFromHeader returns null unless the address, the configuration and the query
     * string all allow header login, and null simply continues. A found name is resolved across
     * directories. An inactive account dispatches to the login page, a present principal is a
     * login success, and an unknown user continues to the next strategy. Any exception during the
     * lookup is audited and also continues, so header login failures never block other mechanisms.
     */
    InterceptAuthStrategy usernameFromHeader() {
        return (request, response) -> {
            String usernameFromHeader = getUsernameFromHeader(request);
            if (usernameFromHeader != null) {
                try {
                    PrincipalEntry principalEntry = userLookupService.resolveUserInDirectories(
                            usernameFromHeader, true);

                    // Checked before the principal, so an inactive account returns here even if a
                    // principal was resolved for it and can never reach LOGIN_SUCCESS.
                    if (principalEntry.getUserState() == PrincipalEntry.UserState.INACTIVE) {
                        auditLogFacade.loginFailed(usernameFromHeader, AuthMethod.USERNAME_FROM_HEADER,
                                "User deactivated");

                        return InterceptResult.of("Username from header user deactivated")
                                .setType(InterceptExitCondition.DISPATCH_TO_LOGIN)
                                .setAuthMethod(AuthMethod.USERNAME_FROM_HEADER)
                                .setUsername(usernameFromHeader)
                                .build();
                    }

                    if (principalEntry.getPrincipal().isPresent()) {
                        final Principal principal = principalEntry.getPrincipal().get();
                        return InterceptResult.of("Successful username from header")
                                .setType(InterceptExitCondition.LOGIN_SUCCESS)
                                .setAuthMethod(AuthMethod.USERNAME_FROM_HEADER)
                                .setPrincipal(principal)
                                .build();

                    } else {
                        // The audit username is null because no account matched. The header value
                        // appears only inside the message text.
                        auditLogFacade.loginFailed(null, AuthMethod.USERNAME_FROM_HEADER,
                                "Could not find username " + usernameFromHeader + " in any directory." +
                                        " Trying other mechanisms to log in user.");
                        return InterceptResult.continueNext("Username from header user not found. Try next auth method..");
                    }
                } catch (Exception e) {
                    // Catches anything thrown inside the try, including failures of the audit
                    // calls above, and turns it into a continue with its own audit entry.
                    auditLogFacade.loginFailed(null, "HeaderUsername",
                            "Failed looking up " + usernameFromHeader + ". Trying other mechanisms to " +
                                    "log in user.");
                    return InterceptResult.continueNext("Failed username from header. Try next auth method..");
                }
            } else {
                return InterceptResult.continueNext();
            }
        };
    }

    /**
     * Returns true only when the canonical path starts with a restricted prefix, is not under an
     * unblocked prefix for this client address, and the request carries neither an API token nor a
     * resource-server JWT. At least one of three things must also hold: the call is external, it
     * has a basic-auth header without the allowed-basic-auth attribute, or complete lockdown is
     * on. Example: restricted "/rest/api/" with an unblocked "/rest/api/2/search" and a blank IP.
     * An external token-less call to /rest/api/2/search/x passes, while the same call to
     * /rest/api/2/issue is blocked.
     */
    private boolean shouldBlockRequest(HttpServletRequestFacade req) throws UnsupportedEncodingException {
        // One canonical path serves both the unblock and the restrict matching. The unblock loop
        // tolerates it being null.
        String sanitizedInternalPath = HttpUrlUtils.getCanonicalInternalPath(req);

        List<RestrictAPIEndpoint> restrictAPIEndpoints = tokenEndpointService.findAllRestApiTokenEndpoints();
        List<UnblockAPIEndpoint> unblockAPIEndpoints = tokenEndpointService.findAllUnblockedRestApiTokenEndpoints();

        boolean urlIsApiTokenUnblocked = false;
        final String remoteIp = kerbConfManager.getRemoteIpAddress(req);
        for (UnblockAPIEndpoint restEndpoint : unblockAPIEndpoints) {
            // A blank client IP on an unblock entry matches every caller. Otherwise the match is
            // exact string equality with the address from kerbConfManager, with no ranges.
            boolean matchesIp = StringUtils.isBlank(restEndpoint.getClientIP()) ||
                    StringUtils.equals(restEndpoint.getClientIP(), remoteIp);
            // The stored endpoint path is URL-decoded before the prefix comparison. The first
            // entry that matches ends the loop.
            if (matchesIp && sanitizedInternalPath != null &&
                    sanitizedInternalPath.startsWith(HttpUrlUtils.urlDecode(restEndpoint.getInternalPathRest()))) {
                urlIsApiTokenUnblocked = true;
                break;
            }
        }

        // Each endpoint test runs inside Try, so an exception from reading or decoding that
        // endpoint's path makes that endpoint count as not matching instead of aborting the whole
        // check.
        boolean urlIsApiTokenRestricted = restrictAPIEndpoints.stream()
                .anyMatch(endpoint ->
                        Try.of(() -> endpoint)
                                .mapTry(RestrictAPIEndpoint::getInternalPathRest)
                                .mapTry(HttpUrlUtils::urlDecode)
                                .mapTry(sanitizedInternalPath::startsWith)
                                .getOrElse(false)
                );

        // A call counts as external only when none of the three host-app checks recognises it.
        final boolean isExternalCall = !hostApp.isRequestFromHostApp(req) &&
                !hostApp.isRestPathInternalAtlassianFunctionality(req) && !hostApp.isJiraCrowdRequest(req);
        final boolean requestHasApiToken = apiTokenService.requestHasApiToken(req);

        // Requires both the resource-server header marker and a bearer token that can actually be
        // extracted from it.
        final boolean requestHasKssoResourceserverJwtHeader = OAuthUtils.requestHasKssoJwtAuthHeaderForResourceServer(req)
                && OAuthUtils.extractJwtKssoBearerTokenFromAuthHeader(req).isDefined();
        final boolean isRestApiCompleteLockdown = kerbConfManager.isRestApiCompleteLockdown();
        // The attribute has to be the String "true". A missing attribute, a non-String value or
        // any other text all give false.
        final boolean clientAllowedBasicAuth =
                Try.of(() -> req.getAttribute("ksso.allowed.basic.auth"))
                        .mapTry(String.class::cast)
                        .map(attr -> StringUtils.equals(attr, "true"))
                        .getOrElse(false);

        final boolean shouldBlockRequest = urlIsApiTokenRestricted
                && !urlIsApiTokenUnblocked
                && !requestHasApiToken
                && !requestHasKssoResourceserverJwtHeader
                && (
                isExternalCall || (HttpUrlUtils.requestHasBasicAuthHeader(req) && !clientAllowedBasicAuth) || isRestApiCompleteLockdown
        );

        // These messages are built by string concatenation, so the list formatting and the
        // repeated host-app checks run on every call, whatever the log level.
        log.debug("KSSO Rest API Access. restricted API endpoints: " + ListParseUtils
                .listToSeparatedString(
                        io.vavr.collection.List.ofAll(restrictAPIEndpoints)
                                .map(RestrictAPIEndpoint::getCompleteUrl),
                        KssoStringUtils.StringLiteral.COMMA_AND_SPACE
                ) + " unblocked API endpoints: "
                + ListParseUtils.listToSeparatedString(
                io.vavr.collection.List.ofAll(unblockAPIEndpoints)
                        .map(UnblockAPIEndpoint::getCompleteUrl),
                KssoStringUtils.StringLiteral.COMMA_AND_SPACE
        ));
        log.debug("Requested URL: " + req.getRequestURL().toString());
        log.debug("KSSO Rest API Access. isRestApiRestrictedToApiTokens => " +
                true);
        log.debug("KSSO Rest API Access. hostApp.isRequestFromHostApp(req): " + hostApp.isRequestFromHostApp(req));
        log.debug("KSSO Rest API Access. hostApp.isRestPathInternalAtlassianFunctionality(req): " + hostApp.isRestPathInternalAtlassianFunctionality(req));
        log.debug("KSSO Rest API Access. hostApp.isAuthTokenRequest(req): " + hostApp.isAuthTokenRequest(req));
        log.debug("KSSO Rest API Access. hostApp.isJiraCrowdRequest(req): " + hostApp.isJiraCrowdRequest(req));
        log.debug("KSSO REST API Access. clientAllowedBasicAuth: " + clientAllowedBasicAuth);
        // These two branches only log. The blocking decision was already fixed in
        // shouldBlockRequest above.
        if (isRestApiCompleteLockdown && HttpUrlUtils.requestHasBasicAuthHeader(req) && clientAllowedBasicAuth) {
            log.debug("KSSO REST API Access. Client allowed basic auth will be blocked because complete lockdown is selected");
        } else if (isExternalCall && HttpUrlUtils.requestHasBasicAuthHeader(req) && clientAllowedBasicAuth) {
            log.debug("KSSO REST API Access. Client allowed basic auth will be let through REST API access");
        }
        log.debug("KSSO REST API Access. urlIsApiTokenUnblocked: " + urlIsApiTokenUnblocked);
        log.debug("KSSO Rest API Access. urlIsApiTokenRestricted: " + urlIsApiTokenRestricted);
        log.debug("KSSO REST API Access. isExternalCall: " + isExternalCall);
        log.debug("KSSO REST API Access. requestHasApiToken: " + requestHasApiToken);
        log.debug("KSSO REST API Access. isRestApiCompleteLockdown: " + isRestApiCompleteLockdown);
        log.debug("KSSO REST API Access. shouldBlockRequest: " + shouldBlockRequest);
        return shouldBlockRequest;
    }

    /**
     * Used when the auth header names no usable client id. It goes through the enabled resource
     * servers in configured order. For each one it builds OIDC data from that server's discovery
     * URL and the bearer token, runs discovery and parses the JWT claims, and picks the first
     * server whose audiences match. The token is taken from the ksso bearer header first and
     * otherwise from that server's fallback header. When neither yields a token, an empty string
     * is passed on.
     */
    private Option<OAuthResourceServer> findResourceServerBasedOnAudienceClaim(HttpServletRequestFacade request) {
        return io.vavr.collection.List.ofAll(resourceServerConfManager.getResourceServers())
                .filter(OAuthResourceServer::isEnabled)
                .find(resourceServer -> {
                    final Either<String, Claims> introspectionResult = oidcLibWrapper.createOidcData(
                                    HashMap.narrow(
                                            HashMap.of(
                                                    "discovery_url", resourceServer.getDiscoveryUrl(),
                                                    "access_token",
                                                    OAuthUtils.extractJwtKssoBearerTokenFromAuthHeader(request)
                                                            .orElse(
                                                                    Option.of(resourceServer.getFallbackAuthzHeader())
                                                                            .flatMap(fallbackAuthzHeader ->
                                                                                    OAuthUtils.extractCustomBearerTokenFromAuthHeader(request, fallbackAuthzHeader)
                                                                            )
                                                            )
                                                            .getOrElse("")
                                            )
                                    )
                            )
                            .flatMap(oidcLibWrapper::discover)
                            .flatMap(oidcLibWrapper::parseJwtClaims)
                            .flatMap(oidcData ->
                                    oidcData.getClaims()
                                            .toEither("No claims available")
                            );
                    // Any Left from creation, discovery or claim parsing counts as no match for
                    // this server, and the search moves on.
                    return introspectionResult
                            .map(claims -> HashSet.ofAll(claims.getAudience()))
                            .exists(audiences -> isResourceServerInAudiencesSet(resourceServer, audiences));
                });
    }

    private static boolean isResourceServerInAudiencesSet(OAuthResourceServer resourceServer, HashSet<String> audiences) {
        return audiences.find(aud -> aud.equals(resourceServer.getCustomAudienceClaimValue()))
                .orElse(audiences
                        .find(aud -> aud.contains(resourceServer.getClientId())))
                .isDefined();
    }

    /**
     * Runs only on paths where the host app wants resource-server JWT validation. It chooses a
     * resource server, extracts the token, validates it through the OIDC wrapper, reads a username
     * from the claims or the introspection response, checks the token is active, maps the username
     * and looks up an active account. Failures after a server is chosen return 401 LOGIN_FAILED. A
     * missing server, and a validated token that yields no username, both continue to the next
     * strategy.
     */
    private InterceptAuthStrategy authenticateWithJwtAsResourceServer() {
        return (request, response) -> {
            /* Search authorization header for JWT type token */
            log.trace("Checking authorization header for JWT auth tokens with Authorization: ksso_bearer JWT");
            log.trace("hostApp.shouldValidateJwtAsResourceServer(request) -> {}", hostApp.shouldValidateJwtAsResourceServer(request));
            if (hostApp.shouldValidateJwtAsResourceServer(request)) {

                // The client id parsed from the header value selects the server first. The
                // audience-based search is the fallback when that yields no enabled server with
                // that id.
                final Option<OAuthResourceServer> maybeResourceServer = OAuthUtils.obtainResourceServerClientIdFromHeaderValue(request)
                        .flatMap(clientId -> io.vavr.collection.List.ofAll(resourceServerConfManager.getResourceServers())
                                .filter(OAuthResourceServer::isEnabled)
                                .find(r -> r.getClientId().equals(clientId))
                        )
                        .orElse(findResourceServerBasedOnAudienceClaim(request));


                // Having no matching configuration is not a failure: the request continues, so
                // other strategies may still authenticate it.
                if (!maybeResourceServer.isDefined()) {
                    log.debug("Unable to find a corresponding resource server setup for JWT token.");
                    return InterceptResult.continueNext();
                }

                log.debug("Authenticating JWT for resource server with ID {} and clientId {}",
                        maybeResourceServer.map(OAuthResourceServer::getId).getOrElse("<empty id>"),
                        maybeResourceServer.map(OAuthResourceServer::getClientId).getOrElse("<empty client id>")
                );

                final OAuthResourceServer resourceServer = maybeResourceServer.get();

                /* See if there is an Authorization header of this particular type with a JWT */
                final Option<String> maybeJwtFromHeader =
                        OAuthUtils.extractJwtKssoBearerTokenFromAuthHeader(request)
                                .orElse(() -> Option.of(resourceServer.getFallbackAuthzHeader())
                                        .flatMap(fallbackAuthzHeader -> OAuthUtils.extractCustomBearerTokenFromAuthHeader(request, fallbackAuthzHeader))
                                );

                // With a server chosen but no token in either header form, the request fails with
                // 401 instead of continuing.
                if (maybeJwtFromHeader.isEmpty()) {
                    log.debug("Failed to extract JWT from Authorization header");
                    return InterceptResult.of("Failed to extract JWT from Authorization header")
                            .setType(InterceptExitCondition.LOGIN_FAILED)
                            .setHttpStatus(Response.Status.UNAUTHORIZED)
                            .build();
                }

                // ----------------------------------------------------------------------------------------------------------------------
                //                  Token validation
                // ----------------------------------------------------------------------------------------------------------------------
                final Either<String, OidcData>
                        result =

                        (oidcLibWrapper.createOidcData(
                                HashMap.narrow(
                                        HashMap.<String, Object>ofEntries(
                                                Tuple.of("workaround", OidcIdpConfiguration.getOidcLibRepresentation(resourceServer.getKind())),
                                                Tuple.of("client_id", resourceServer.getClientId()),
                                                Tuple.of("client_secret", resourceServer.getClientSecret()),
                                                Tuple.of("discovery_url", resourceServer.getDiscoveryUrl()),
                                                Tuple.of("token_type_hint", "access_token"),
                                                Tuple.of("access_token", maybeJwtFromHeader.get()),
                                                Tuple.of("issuer_allowlist", resourceServer.getIssuerAllowList().toArray(new String[]{})),
                                                Tuple.of("rs_introspection_trusted_client_allowlist", resourceServer.getClientAllowList().toArray(new String[]{})),
                                                Tuple.of("rs_introspection_method", resourceServer.getTokenValidationMethod()),
                                                Tuple.of("rs_ksso_api_access_scope", resourceServer.getCustomApiScopeClaimValue()),
                                                Tuple.of("rs_access_token_jwt_scope_claim", resourceServer.getCustomApiScopeClaimKey()),
                                                Tuple.of("rs_access_token_client_id_custom_claim", resourceServer.getCustomClientIdClaimKey())
                                        )
                                ))
                )
                        .map(oidcData -> StringUtils.isNotBlank(resourceServer.getCustomAudienceClaimValue()) ?
                                oidcData.update("rs_custom_aud_claim_value", resourceServer.getCustomAudienceClaimValue()) :
                                oidcData)
                        /* If user has defined a discovery URL, discover configuration from that. */
                        .flatMap((OidcData oidcData) ->
                                oidcData.get("discovery_url")
                                        .filter(StringUtils::isNotBlank)
                                        .isDefined() ?
                                        oidcLibWrapper.discover(oidcData) :
                                        Either.right(oidcData)
                        )
                        .flatMap(oidcLibWrapper::oauth2ResourceServer);

                // The result chain builds OIDC data from the server's settings and adds the custom
                // audience value only when it is non-blank. It runs discovery only when a
                // non-blank discovery URL is present, then performs resource-server validation. A
                // Left from any of these steps ends up here; its reason is only logged at debug
                // level and the client gets a generic 401.
                if (result.isLeft()) {
                    log.debug("JWT API authentication failed: {} ", result.getLeft());
                    return InterceptResult.of("Failed to authenticate with JWT")
                            .setAuthMethod(AuthMethod.RESOURCE_SERVER_JWT_AUTH)
                            .setHttpStatus(Response.Status.UNAUTHORIZED)
                            .setType(InterceptExitCondition.LOGIN_FAILED)
                            .build();
                }

                log.info("Token validation successful. Searching for user...");

                final OidcData resultData =
                        result.get();
                // Either part may be absent, depending on the validation method used. The username
                // lookup below tries the claims first and the introspection JSON second.
                final Option<Claims> resultClaims = resultData.getClaims();
                final Option<JSONObject> maybeIntrospectionResponse = resultData.getIntrospectionResponse();

                // Uses the custom attribute name when the setting is CUSTOM_SAML_ATTRIBUTE_NAME,
                // and the enum's value otherwise. A null claim becomes empty, and a non-string
                // claim is turned into text with String.valueOf. Only when the claims give nothing
                // is the introspection JSON read, where getString throwing for a missing key is
                // absorbed by Try. Blank results are dropped. Example: with the attribute
                // resolving to key "sub" and claim value "u1", the username is "u1".
                final Option<String> maybeUsername = resultClaims.toTry()
                        .mapTry((Claims claims) -> {
                            if (resourceServer.getUsernameAttribute() == UsernameAttribute.CUSTOM_SAML_ATTRIBUTE_NAME) {
                                return claims.get(resourceServer.getCustomUsernameAttributeName());
                            } else {
                                return claims.get(resourceServer.getUsernameAttribute().getValue());
                            }
                        })
                        .toOption()
                        .flatMap(Option::of)
                        .map(String::valueOf)
                        .orElse(
                                maybeIntrospectionResponse.toTry()
                                        .mapTry((JSONObject respJson) -> {
                                            if (resourceServer.getUsernameAttribute() == UsernameAttribute.CUSTOM_SAML_ATTRIBUTE_NAME) {
                                                return respJson.getString(resourceServer.getCustomUsernameAttributeName());
                                            } else {
                                                return respJson.getString(resourceServer.getUsernameAttribute().getValue());
                                            }

                                        })
                                        .toOption()
                        )
                        .flatMap(Option::of)
                        .filter(StringUtils::isNotBlank);

                /* If we fetched the username using introspection, we already know if the token is still active or not */
                if (maybeIntrospectionResponse.isDefined()) {
                    // getBoolean throws if "active" is missing or not a boolean. That exception
                    // leaves the strategy and is caught in intercept, which then passes the
                    // request down the filter chain.
                    final JSONObject introspectionResponse = maybeIntrospectionResponse.get();
                    final boolean isActive = introspectionResponse
                            .getBoolean("active");

                    // An inactive token fails even when a username was found. "<unknown>" fills in
                    // when none was found.
                    if (!isActive) {
                        return InterceptResult.of("Token is no longer active")
                                .setUsername(maybeUsername.getOrElse("<unknown>"))
                                .setHttpStatus(Response.Status.UNAUTHORIZED)
                                .setType(InterceptExitCondition.LOGIN_FAILED)
                                .build();
                    }
                }

                /*
                 * Found the user. Re-create a new request with the new request attributes
                 */
                if (maybeUsername.isDefined()) {
                    /* This username extracted from the token may differ from the user lookup attribute we have configured ourselves */
                    final String idpUsername = maybeUsername.get();

                    // NAME_PART keeps the text before the first "@", so "abc@xyz" becomes "abc",
                    // and text without "@" is unchanged. REGEX applies the configured regexes and
                    // keeps the original name when they produce nothing. Any other transform keeps
                    // the name as given.
                    final String searchedUsername;
                    if (resourceServer.getUserLookupTransform() == IdpConfiguration.UserLookupTransform.NAME_PART) {
                        searchedUsername = idpUsername.contains("@") ? idpUsername.substring(0, idpUsername.indexOf("@")) : idpUsername;
                    } else if (resourceServer.getUserLookupTransform() == IdpConfiguration.UserLookupTransform.REGEX) {
                        searchedUsername = UserMappingUtils.transformUsername(idpUsername, resourceServer.getUserTransformationRegexes())
                                .orElse(idpUsername);
                    } else {
                        searchedUsername = idpUsername;
                    }

                    // Several accounts may match, for example across directories, so the whole
                    // list is kept and the active one is picked from it.
                    final java.util.List<UsernameSearchResult> searchResults = userLookupService.searchUserAccount(searchedUsername, IdpConfiguration.UserNotFoundPolicy.REJECT, resourceServer.getUserLookupAttribute(), false);
                    final Option<UsernameSearchResult> searchResult = findActiveAccount(searchResults);

                    /* Check if the user was deactivated */
                    if (searchResult.isEmpty() && hasDeactivatedAccount(searchResults)) {
                        log.debug(
                                "User {} deactivated. Could not complete JWT authentication",
                                searchedUsername
                        );

                        auditLogFacade.loginFailed(searchedUsername, AuthMethod.RESOURCE_SERVER_JWT_AUTH, "User deactivated");

                        return InterceptResult.of("User deactivated")
                                .setUsername(searchedUsername)
                                .setType(InterceptExitCondition.LOGIN_FAILED)
                                .setAuthMethod(AuthMethod.RESOURCE_SERVER_JWT_AUTH)
                                .setHttpStatus(Response.Status.UNAUTHORIZED)
                                .build();
                    }

                    final Option<PrincipalEntry> resolvedPrincipalEntry = searchResult
                            .map(UsernameSearchResult::getResolvedUserPrincipalEntry);

                    // PrincipalEntry holds a java.util.Optional, so an empty vavr Option is folded
                    // into Optional.empty to test both cases in one place.
                    final Optional<Principal> principal = resolvedPrincipalEntry
                            .map(PrincipalEntry::getPrincipal)
                            .onEmpty(() -> log.warn("Could not find user during JWT authentication: empty principal"))
                            .getOrElse(Optional.empty());

                    // On success the failed-login count comes from the host app, and getOrNull
                    // leaves it null when that lookup fails. The callback continues the chain with
                    // an auth-context-preserving request wrapper and a status-preserving response
                    // wrapper.
                    if (principal.isPresent()) {
                        return InterceptResult.success("Successfully validated JWT")
                                .setUsername(searchedUsername)
                                .setAuthMethod(AuthMethod.RESOURCE_SERVER_JWT_AUTH)
                                .setPrincipal(principal.get())
                                .setFailedLoginAttempts(hostApp.getFailedLoginAttempts(principal.get()).getOrNull())
                                .setCustomFilterCallback((req, resp, chain) -> {
                                    // continue with the original request and response, wrapped
                                    chain.doFilter(
                                            AuthContextPreservableHttpServletRequest.of(request),
                                            new StatusPreservableHeaderAwareResponse(response)
                                    );
                                    return null;
                                })
                                .build();
                    } else {
                        // An active account without a resolvable principal fails with 401 rather
                        // than letting another strategy try.
                        return InterceptResult.of("Failed to find user")
                                .setUsername(searchedUsername)
                                .setType(InterceptExitCondition.LOGIN_FAILED)
                                .setAuthMethod(AuthMethod.RESOURCE_SERVER_JWT_AUTH)
                                .setHttpStatus(Response.Status.UNAUTHORIZED)
                                .build();
                    }
                }
            }
            // Also reached when a validated, active token produced no username. Such requests
            // continue to the next strategy and are not rejected.
            log.debug("No auth header found or not correct path. Skipping JWT auth.");

            return InterceptResult.continueNext();
        };
    }

    /**
     * Acts only when the host app wants token authentication for this request and the request
     * carries an API token. Otherwise it continues. A valid token whose user is FOUND with a
     * principal succeeds. A FOUND user without a principal, an INACTIVE user, any other state, or
     * an invalid token all give 401 LOGIN_FAILED, so a presented token never falls back to other
     * login methods.
     */
    private InterceptAuthStrategy authenticateWithApiToken() {
        return (request, response) -> {
            if (
                    hostApp.shouldTryApiTokenAuthentication(request) &&
                            apiTokenService.requestHasApiToken(request)
            ) {
                log.debug("Attempting to authenticate KSSO API Token");

                final Validation<String, UserProfile> validation = apiTokenService.validateApiToken(request);

                if (validation.isValid()) {
                    final UserProfile userProfile = validation.get();
                    final String username = userProfile.getUsername();
                    log.debug("KSSO API Token for user " + username + " is valid. Looking up user.");
                    // Option.of guards against resolveUser returning null. In that case none of
                    // the branches below apply and control reaches the continueNext at the end.
                    final Option<PrincipalEntry> principalEntry = Option.of(userLookupService.resolveUser(username))
                            .peek(_principal -> log.debug("PrincipalEntry.getPrincipal is present?: " + _principal.getPrincipal().isPresent()))
                            .onEmpty(() -> log.debug("PrincipalEntry empty for username " + username));

                    if (principalEntry.isDefined()) {
                        if (principalEntry.get().getUserState() == PrincipalEntry.UserState.FOUND) {
                            Optional<Principal> maybePrincipal = principalEntry.get().getPrincipal();
                            if (maybePrincipal.isPresent()) {
                                final Principal principal = maybePrincipal.get();
                                log.debug("Principal: " + principal.getName());
                                log.debug("Successfully logged in " + username + ". ");
                                // A marker attribute set on the request before success is
                                // returned. Its exact key, including the space, must match
                                // wherever it is read.
                                request.setAttribute("ALREADY_FILTERED_API TOKENS", Boolean.TRUE);

                                // Failure to count login attempts is not fatal; getOrNull below
                                // passes null instead.
                                final Try<Integer> maybeFailedLoginAttempts = hostApp.getFailedLoginAttempts(principal);

                                return InterceptResult.of("Valid Obredor SSO API token")
                                        .setType(InterceptExitCondition.LOGIN_SUCCESS)
                                        .setAuthMethod(AuthMethod.API_TOKEN)
                                        .setUsername(username)
                                        .setPrincipal(principal)
                                        .setFailedLoginAttempts(maybeFailedLoginAttempts.getOrNull())
                                        .setCustomFilterCallback((req, resp, chain) -> {
                                            // The callback works on the request and response it is
                                            // handed, wrapping both before continuing through
                                            // doFilterKsso.
                                            chain.doFilterKsso(
                                                    AuthContextPreservableHttpServletRequest.of(req),
                                                    StatusPreservableHeaderAwareResponse.of(resp)
                                            );
                                            return null;
                                        })
                                        .build();
                            } else {
                                log.debug("Principal for user " + username + " not found. Could not complete API token authentication");
                                return InterceptResult.of("User principal not found during KSSO API Token auth")
                                        .setType(InterceptExitCondition.LOGIN_FAILED)
                                        .setAuthMethod(AuthMethod.API_TOKEN)
                                        .setUsername(username)
                                        .setHttpStatus(Response.Status.UNAUTHORIZED)
                                        .build();
                            }
                        } else if (principalEntry.get().getUserState() == PrincipalEntry.UserState.INACTIVE) {
                            log.debug("User " + username + " inactive. Could not complete API token authentication");

                            // In this strategy, only the inactive case writes an audit entry.
                            auditLogFacade.loginFailed(username, "OBREDOR SSO API TOKEN", "User inactive");

                            return InterceptResult.of("User inactive")
                                    .setType(InterceptExitCondition.LOGIN_FAILED)
                                    .setAuthMethod(AuthMethod.API_TOKEN)
                                    .setUsername(username)
                                    .setHttpStatus(Response.Status.UNAUTHORIZED)
                                    .build();
                        } else {
                            log.debug("Userstate for " + username + " not found. Could not complete API token authentication");
                            return InterceptResult.of("Userstate='not found' during KSSO API Token auth.")
                                    .setType(InterceptExitCondition.LOGIN_FAILED)
                                    .setUsername(username)
                                    .setAuthMethod(AuthMethod.API_TOKEN)
                                    .setHttpStatus(Response.Status.UNAUTHORIZED)
                                    .build();
                        }
                    }
                } else {
                    // Reached when the token fails validation. It is rejected with 401 instead of
                    // continuing.
                    if (apiTokenService.requestHasApiToken(request) && validation.isInvalid()) {
                        log.debug("Invalid KSSO API Token");

                        return InterceptResult.of("KSSO API Token not valid")
                                .setAuthMethod(AuthMethod.API_TOKEN)
                                .setType(InterceptExitCondition.LOGIN_FAILED)
                                .setHttpStatus(Response.Status.UNAUTHORIZED)
                                .build();
                    } else {
                        log.debug("KSSO API token not recognized. Passing down filter chain");
                        return InterceptResult.of("KSSO API token not recognized. Passing down filter chain")
                                .setType(InterceptExitCondition.PASS_DOWN_FILTER_CHAIN)
                                .build();
                    }
                }
            }
            return InterceptResult.continueNext();
        };
    }

    /**
     * Applies only to REST API paths, and only while the restrict-to-API-tokens setting is on.
     * Every other request continues untouched. shouldBlockRequest computes the canonical path
     * again for its own matching.
     */
    InterceptAuthStrategy restrictRestApiToTokens() {
        return (request, response) -> {
            if (
                    hostApp.isRestApi(HttpUrlUtils.getCanonicalInternalPath(request)) &&
                            kerbConfManager.isRestApiRestrictedToApiTokens()
            ) {
                final boolean shouldBlockRequest = shouldBlockRequest(request);
                if (shouldBlockRequest) {
                    log.debug("KSSO REST API Access restricted to API tokens only. Blocked requested URL: " +
                            request.getRequestURL().toString());

                    // A configured message gets the requested URI appended. When none is
                    // configured, the default message built from the URI is used.
                    final String blockedMessage = Option.of(kerbConfManager.getLockedRestApiErrorPageMessage())
                            .map(message -> message + " Requested URL: " + request.getRequestURI())
                            .getOrElse(kerbConfManager.getDefaultLockedRestApiErrorPageMessage(request.getRequestURI()));

                    // The username for the result comes from a basic-auth header when one is
                    // present, and is otherwise "anonymous". The result uses 403, not 401, because
                    // the caller may be authenticated but used a disallowed method.
                    final String username = HttpUrlUtils.credentialsWithBasicAuthSingleHeader(request)
                            .map(usernameAndPassword -> usernameAndPassword._1())
                            .getOrElse("anonymous");

                    log.debug("KSSO REST API Access. Blocked login for username: " + username);

                    log.debug(blockedMessage);

                    return InterceptResult.of(blockedMessage)
                            .setAuthMethod(AuthMethod.REST_API_AUTH)
                            .setType(InterceptExitCondition.LOGIN_FAILED)
                            .setHttpStatus(Response.Status.FORBIDDEN)
                            .setUsername(username)
                            .build();
                } else {
                    return InterceptResult.continueNext();
                }
            } else {
                return InterceptResult.continueNext();
            }
        };
    }

    /**
     * An existing login ends the chain with PASS_DOWN_FILTER_CHAIN. When that request also carries
     * an API token the host app would try, the result adds a callback that continues through
     * doFilterKsso with an auth-context-preserving request wrapper and the unwrapped response.
     * Requests without a login continue.
     */
    private InterceptAuthStrategy alreadyLoggedIn() {
        return (request, response) -> {
            if (hostApp.isLoggedIn(request)) {
                log.debug("isLoggedIn(req) -> doFilter");

                if (
                        hostApp.shouldTryApiTokenAuthentication(request) &&
                                apiTokenService.requestHasApiToken(request)
                ) {
                    log.debug("Request has KSSO API token. Avoid attempting normal login");
                    return InterceptResult.of("Already logged in. Avoid API token auth")
                            .setType(InterceptExitCondition.PASS_DOWN_FILTER_CHAIN)
                            .setCustomFilterCallback((req, res, chain) -> {
                                chain.doFilterKsso(
                                        AuthContextPreservableHttpServletRequest.of(req),
                                        res
                                );
                                return null;
                            })
                            .build();
                }

                return InterceptResult.of("Already logged in. Pass down filter chain")
                        .setType(InterceptExitCondition.PASS_DOWN_FILTER_CHAIN)
                        .build();
            }

            return InterceptResult.continueNext();
        };
    }

    /**
     * Acts only while the IdP manager reports an active SSO-verified anonymous browsing session.
     * The session attributes supply the user and the IdP id, and "<anonymous>" and "" are used
     * when they are absent. That IdP's configuration decides whether the session is honoured.
     */
    private InterceptAuthStrategy authenticatedAnonymousBrowsing() {
        return (request, response) -> {

            if (idpConfManager.isAuthenticatedAnonymousBrowsingSessionActive(request)) {

                HttpSessionFacade session = request.getSessionKsso(false);

                String sessionUser = Option.of(session)
                        .map(s -> s.getAttribute("KSSO_AUTH_ANONYMOUS_BROWSING_USER"))
                        .map(String.class::cast)
                        .getOrElse("<anonymous>");

                String idpId = Option.of(session.getAttribute("KSSO_AUTH_ANONYMOUS_BROWSING_SESSION_IDP_ID"))
                        .map(String.class::cast)
                        .getOrElse("");

                IdpConfiguration configuration = idpConfManager.getIdentityProviderById(idpId);

                // Visiting the main login page with "clear_anonymous_session" in the query ends
                // the anonymous session and continues, so normal login can proceed.
                // StringUtils.contains gives false for a null query string.
                if (hostApp.isMainLoginPage(request) && StringUtils.contains(request.getQueryString(), "clear_anonymous_session")) {
                    log.debug("Invalidating session of SSO-Verified Anonymous Access session for user: {} ", sessionUser);
                    session.invalidate();
                    return InterceptResult.continueNext();
                }

                // The request is passed down only when the session's IdP still has SSO-protected
                // anonymous browsing enabled. Otherwise it continues to the next strategy.
                if (configuration.isSsoProtectedAnonymousBrowsingEnabled()) {
                    log.debug(
                            "SSO-Verified Anonymous Access session is enabled and user: {} has an active session. Aborting login.",
                            sessionUser
                    );
                    return InterceptResult.of("Anonymous browsing session enabled")
                            .setType(InterceptExitCondition.PASS_DOWN_FILTER_CHAIN)
                            .build();
                }
            }

            return InterceptResult.continueNext();
        };
    }

    /**
     * The whole decision rests on the login-script condition. A true result sends the user to
     * login through federated SSO without any other check.
     */
    private InterceptAuthStrategy federatedSso() {
        return (request, response) -> {
            if (loginScriptCondition.shouldDoFederatedSSO(request)) {
                return InterceptResult.of("Dispatch to login with federated sso")
                        .setType(InterceptExitCondition.DISPATCH_TO_LOGIN)
                        .build();
            } else {
                return InterceptResult.continueNext();
            }
        };
    }

    /**
     * The login-script condition alone decides. A true result ends the chain with
     * BLOCK_REST_REQUEST.
     */
    private InterceptAuthStrategy requireAuthenticationForRestApi() {
        return (request, response) -> {
            if (loginScriptCondition.shouldBlockRestRequest(request)) {
                return InterceptResult.of("Block REST request")
                        .setType(InterceptExitCondition.BLOCK_REST_REQUEST)
                        .build();
            } else {
                return InterceptResult.continueNext();
            }
        };
    }

    /**
     * Runs the strategies in list order; a key listed twice runs its strategy twice. An empty
     * list, or a list where every strategy continues, gives a pass-down result. Any exception
     * thrown by a strategy is logged as a warning and also turns into a pass-down, so a failing
     * strategy leaves the request to the rest of the filter chain.
     */
    public @NonNull InterceptResult intercept(
            HttpServletRequestFacade request,
            HttpServletResponseFacade response,
            List<Intercept> interceptOrder
    ) throws IOException {
        try {
            for (Intercept key : interceptOrder) {
                log.debug("Checking intercept strategy: " + key + " on URI " + request.getRequestURI());
                // The strategy is looked up anew for each key on every call. Only the Kerberos
                // strategy is a reused instance.
                InterceptAuthStrategy authenticationStrategy =
                        selectInterceptStrategy(key);

                InterceptResult result =
                        authenticationStrategy
                                .apply(request, response);

                log.debug(
                        "Result from intercept {}: {} on URI {}",
                        key,
                        result,
                        request.getRequestURI()
                );

                // Any type other than NEXT_INTERCEPT ends the walk and is returned as-is,
                // including success, failure, dispatch, block and pass-down.
                if (result.getType() != InterceptExitCondition.NEXT_INTERCEPT) {
                    log.debug("Exit condition from filter. " + result.getType());
                    return result;
                }
            }
        } catch (Exception e) {
            log.warn("Something went wrong while processing the request: ", e);
        }

        return InterceptResult.passDownFilterChain();
    }

    /**
     * Only a present and valid license continues to the later strategies. A missing license, an
     * invalid one, or an exception while reading it all pass the request down the filter chain, so
     * strategies later in the order are skipped.
     */
    private InterceptAuthStrategy checkLicense() {
        return (request, response) -> {
            PluginLicense pluginLicense = null;
            try {
                // getLicense is called a second time to obtain the value that was just tested for
                // presence.
                if (kerbConfManager.getLicenseManager().getLicense().isDefined()) {
                    pluginLicense = kerbConfManager.getLicenseManager().getLicense().get();
                }
                if (pluginLicense == null) {
                    final String msg = "No plugin license for Obredor SSO Enterprise";
                    log.warn(msg);
                    return InterceptResult.of(msg)
                            .setType(InterceptExitCondition.PASS_DOWN_FILTER_CHAIN)
                            .build();
                } else if (!pluginLicense.isValid()) {
                    final String msg = "License is not valid";
                    log.info(msg);
                    return InterceptResult.of(msg)
                            .setType(InterceptExitCondition.PASS_DOWN_FILTER_CHAIN)
                            .build();
                } else {
                    return InterceptResult.continueNext();
                }
            } catch (Exception e) {
                final String msg = "Exception while obtaining license for check";
                log.error(msg, e);
                return InterceptResult.of(msg)
                        .setType(InterceptExitCondition.PASS_DOWN_FILTER_CHAIN)
                        .build();
            }
        };
    }

    /**
     * Both branches call a host-app hook, so the host app sees every request that reaches this
     * strategy. A login request first runs the group-add rules, optionally records the attempt,
     * then ends the chain with a pass-down. Any other request continues.
     */
    private InterceptAuthStrategy handleTraditionalLogin() {
        return (request, response) -> {
            if (hostApp.isLoginRequest(request)) {

                String username = hostApp.getLoginRequestUsername(request);

                addGroupsToUser(request, username);

                if (kerbConfManager.isManualLoginLogEnabled()) {
                    // Logged at warn level with the address, the username and the User-Agent. The
                    // password is not included.
                    manualLoginLog.warn(
                            "Username/password login attempt recorded: " +
                                    "ip: " + kerbConfManager.getRemoteIpAddress(request) + ", " +
                                    "username: " + username + ", " +
                                    "userAgent: " + request.getHeader("User-Agent")
                    );
                }

                hostApp.hasUsedTraditionalLogin(request, response);
                log.debug("isLoginRequest(req) -> doFilter");
                return new InterceptResult.Builder("Register Traditional Login. Passing down filter chain")
                        .setType(InterceptExitCondition.PASS_DOWN_FILTER_CHAIN)
                        .build();
            }
            hostApp.notLoginRequest(request, response);
            return new InterceptResult.Builder("Not login request. Continue checking the next intercept")
                    .setType(InterceptExitCondition.NEXT_INTERCEPT)
                    .build();
        };
    }

    /**
     * Applies the password-login group rules only when the submitted credentials authenticate
     * through the crowd service. Each rule adds addedGroup when requiredGroup is blank or the user
     * already belongs to it. Example: rules {requiredGroup "", addedGroup "g1"} and {requiredGroup
     * "staff", addedGroup "g2"} give a staff member both groups and anyone else only g1. A wrong
     * password raises FailedAuthenticationException, which is ignored. Other exceptions, such as a
     * rule missing a key, propagate to intercept.
     */
    private void addGroupsToUser(HttpServletRequestFacade request, String username) {
        try {
        final JSONArray groupAddRules = kerbConfManager.getPasswordLoginGroupAddMapping();
        if (!groupAddRules.isEmpty()) {
            final User user = hostApp.getCrowdService().authenticate(username, hostApp.getLoginRequestPassword(request));
            if (user != null) {
                // The principal is resolved once, before the loop. If it is absent, no rule adds
                // any group.
                final Optional<Principal> principal = userLookupService.resolveUserInDirectories(username, false).getPrincipal();
                for (int i = 0; i < groupAddRules.length(); i++) {
                    final JSONObject groupRule = groupAddRules.getJSONObject(i);
                    final String requiredGroup = groupRule.getString("requiredGroup");
                    if (principal.isPresent() && (StringUtils.isBlank(requiredGroup) || hostApp.isUserInGroup(username, requiredGroup))) {
                        GroupMembershipChangeResult result = hostApp.addToGroupIfUserNotMember(principal.get(), groupRule.getString("addedGroup"));
                            log.debug("Result trying to add user {} to group {}: {} ", user.getName(), groupRule.getString("addedGroup"), result);
                        }
                    }

                }
            }
        } catch (FailedAuthenticationException e) {
            // not interested in these exceptions.
        }
    }

    /**
     * Returns the configured header's value only when three conditions hold: the remote address is
     * in the allowed list, a header name is configured, and the query string contains none of the
     * opt-out markers. Any other case returns null. The markers are substring tests, so
     * "noredirect=1", or any parameter text containing "nosso", disables header login.
     */
    public String getUsernameFromHeader(HttpServletRequestFacade req) {
        final String remoteAddr = req.getRemoteAddr();
        final String headerAttribute = kerbConfManager.getHeaderUsernameAttribute();
        final String qs = req.getQueryString();

        final boolean skipHeaderAuth = StringUtils.contains(qs, "noheadersso") ||
                StringUtils.contains(qs, "noautosso") ||
                StringUtils.contains(qs, "noheaderauth") ||
                StringUtils.contains(qs, "noredirect") ||
                StringUtils.contains(qs, "nosso");

        /* Check whether we should perform header user lookup. We do only if the request originates from one
        * of the IPs defined by the configuration */
        final boolean headerUsernameIpUnblocked =
                InternetAddressUtils.isAddressPermissionMatch(
                        remoteAddr,
                        kerbConfManager.getHeaderUsernameIpUnblockedList()
                );

        if (headerUsernameIpUnblocked && headerAttribute != null && !skipHeaderAuth) {
            // The header may be absent, in which case null is returned and usernameFromHeader
            // continues.
            return req.getHeader(headerAttribute);
        } else {
            return null;
        }
    }

    /**
     * True when the servlet container set the standard forward attribute, meaning the request
     * arrived through a RequestDispatcher forward.
     */
    private boolean isForwarded(HttpServletRequestFacade req) {
        return req.getAttribute("jakarta.servlet.forward.request_uri") != null;
    }

    /**
     * Returns the first result, in list order, whose resolved entry exists and is FOUND. Results
     * without a resolved entry are skipped.
     */
    static Option<UsernameSearchResult> findActiveAccount(java.util.List<UsernameSearchResult> results) {
        return io.vavr.collection.List.ofAll(results)
                .find(r ->
                        r.getResolvedUserPrincipalEntry() != null &&
                                r.getResolvedUserPrincipalEntry().getUserState() == PrincipalEntry.UserState.FOUND
                );
    }

    /**
     * True when any result has a resolved INACTIVE entry. Used together with findActiveAccount, so
     * a deactivated account only counts when no active one was found.
     */
    static boolean hasDeactivatedAccount(java.util.List<UsernameSearchResult> results) {
        return io.vavr.collection.List.ofAll(results)
                .exists(r ->
                        r.getResolvedUserPrincipalEntry() != null &&
                                r.getResolvedUserPrincipalEntry().getUserState() == PrincipalEntry.UserState.INACTIVE
                );
    }

}
