package org.obredor.atlaskerb;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.webresource.WebResourceManager;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.sal.api.web.context.HttpContext;
import com.atlassian.upm.api.license.entity.PluginLicense;

import io.vavr.control.Option;
import io.vavr.control.Try;
import io.vavr.control.Validation;

import java.io.IOException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.security.auth.Subject;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.obredor.atlaskerb.apitokens.ApiTokenService;
import org.obredor.atlaskerb.diagnostics.AuditLogFacade;
import org.obredor.atlaskerb.diagnostics.FailureListener;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.restapi.access.RestrictAPIEndpoint;
import org.obredor.atlaskerb.restapi.access.TokenEndpointService;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.saml.SSOScriptLoginHookCondition;
import org.obredor.atlaskerb.utils.HttpUrlUtils;
import org.evletor.serberuhs.DecodedKerberosToken;
import org.evletor.serberuhs.SpNego;
import org.evletor.serberuhs.SpNegoResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Scanned
public class AtlasKerberosFilter implements Filter {

    private static final Logger log = LoggerFactory.getLogger(AtlasKerberosFilter.class);
    /**
     * Manual username/password attempts are logged under the ManualLoginEvent category, so they
     * can be routed or filtered apart from this filter's own log.
     */
    private static final Logger manualLoginLog = LoggerFactory.getLogger(ManualLoginEvent.class);

    /**
     * Session attribute holding a System.nanoTime() value written by refreshKerberosLockout and
     * read back in shouldDoKerberos; nanoTime values are only comparable within the same JVM.
     */
    public static final String LOCKOUT_TIMESTAMP = "lockout_timestamp";

    /**
     * Request attribute carrying the Kerberos principal name to the login page when the ticket was
     * valid but the login was refused (no account, missing groups, or no login permission).
     */
    public static final String USERNAME_ANONYMOUS_USER = "usernameAnonymousUser";

    private final KerbConfManager kerbConfManager;
    private final FailureListener failureListener;
    private final AuditLogFacade auditLogFacade;
    private final IdpConfManager idpConfManager;
    private final HostApp hostApp;
    private final SSOScriptLoginHookCondition loginScriptCondition;
    private final ApiTokenService apiTokenService;
    private final TokenEndpointService tokenEndpointService;
    private final UserManager userManager;
    private final UserLookupService userLookupService;
    private final WebResourceManager webResourceManager;

    /**
     * Trimmed, lower-cased product names from the "products" init parameter; it stays null when
     * that parameter is absent.
     */
    private String[] products;

    @Inject
    public AtlasKerberosFilter(
            @ComponentImport HttpContext httpContext,
            @ComponentImport WebResourceManager webResourceManager,
            @ComponentImport UserManager userManager,
            ApiTokenService apiTokenService,
            TokenEndpointService tokenEndpointService,
            KerbConfManager kerbConfManager,
            FailureListener failureListener,
            AuditLogFacade auditLogFacade,
            UserLookupService userLookupService,
            HostAppFactory hostAppFactory,
            IdpConfManager idpConfManager) {
        this.kerbConfManager = kerbConfManager;
        this.apiTokenService = apiTokenService;
        this.tokenEndpointService = tokenEndpointService;
        this.userManager = userManager;
        this.failureListener = failureListener;
        this.auditLogFacade = auditLogFacade;
        this.userLookupService = userLookupService;
        this.webResourceManager = webResourceManager;

        // The host adapter is resolved once here and reused for every request, so all
        // host-specific behaviour below goes through this single instance.
        this.hostApp = hostAppFactory.getInstance();
        this.idpConfManager = idpConfManager;

        // The login-script condition is built here from the same context, factory and
        // identity-provider manager instead of being injected, so it sees the same configuration
        // as this filter.
        this.loginScriptCondition = new SSOScriptLoginHookCondition(httpContext, hostAppFactory, idpConfManager);
    }

    @Override
    public void init(FilterConfig fc) {
        String products = fc.getInitParameter("products");
        if (products != null) {
            // Example: an init value of " Foo ,BAR" splits into [" Foo ", "BAR"] and is normalised
            // to ["foo", "bar"].
            this.products = products.split(",");
            for (int i = 0; i < this.products.length; i++) {
                this.products[i] = this.products[i].trim().toLowerCase();
            }
        }
    }


    /**
     * Request attribute marking that the filter already ran for this request; later passes through
     * the chain skip processing unless the request was forwarded.
     */
    private static final String ALREADY_MATCHED_ATTR = AtlasKerberosFilter.class.getName() + "_alreadyMatched";

    @Override
    public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain) throws IOException, ServletException {
        final HttpServletRequest req = (HttpServletRequest) request;
        final HttpServletResponse res = (HttpServletResponse) response;


        boolean alreadyMatched = req.getAttribute(ALREADY_MATCHED_ATTR) != null;
        // Runs before the early exit below, so the nokerberosSession and kerberosSession query
        // toggles take effect even on requests this filter otherwise ignores.
        setNokerberosSession(req);
        // Operator precedence makes this (alreadyMatched && !forwarded) || !productMatch: a
        // forwarded request is processed again, but a product mismatch always passes through.
        if (alreadyMatched && !isForwarded(req) || !isProductMatch()) {
            chain.doFilter(request, response);
            return;
        }

        // The marker is set before any further work, so a nested pass through the same chain sees
        // it even if this pass ends early.
        req.setAttribute(ALREADY_MATCHED_ATTR, true);

        String requestURI = req.getRequestURI();
        // The login-page check uses the path relative to the context: "/ctx/login.jsp" with
        // context "/ctx" becomes "/login.jsp".
        boolean isLoginPage = hostApp.isPageWithLoginForm(req, requestURI.substring(req.getContextPath().length()));
        // The disable-login resource is added only when traditional login is disabled outright
        // with no directory, allow-group or disallow-group exceptions; a "forceUIForTest" query
        // string keeps the form untouched.
        if (isLoginPage &&
                kerbConfManager.isTraditionalLoginDisabled() &&
                userLookupService.getDirectoriesAllowingTraditionalLogin().size() == 0 &&
                kerbConfManager.getAllowTraditionalLoginGroups().size() == 0 &&
                kerbConfManager.getDisallowTraditionalLoginGroups().size() == 0 &&
                !isForceUIForTest(req)) {
            log.debug("Including disabling-login elements in page since traditional login is disabled for {}", requestURI);
            webResourceManager.requireResource(PluginKey.getPluginKey() + ":disable-login");
        }

        String internalPath = HttpUrlUtils.getInternalPath(req);
        boolean isRestApiRestrictedToApiTokens = kerbConfManager.isRestApiRestrictedToApiTokens();
        // The API-token lockdown applies to REST paths only, and only while the restriction
        // setting is on.
        if (hostApp.isRestApi(internalPath) && isRestApiRestrictedToApiTokens) {
            // Trailing slashes are normalised first so the prefix test below compares paths in the
            // same form.
            String sanitizedInternalPath = HttpUrlUtils.sanitizeUrlForTrailingSlashes(internalPath);
            List<RestrictAPIEndpoint> restrictAPIEndpoints = tokenEndpointService.findAllRestApiTokenEndpoints();
            // is the requested path under an API-token restricted endpoint
            boolean urlIsApiTokenRestricted = restrictAPIEndpoints.stream()
                    .anyMatch(endpoint -> Try.of(() -> endpoint)
                            .mapTry(RestrictAPIEndpoint::getInternalPathRest)
                            .mapTry(sanitizedInternalPath::startsWith)
                            .getOrElse(false));
            // requests made by the host application itself are not external, but ...
            boolean isExternalCall = !hostApp.isRequestFromHostApp(req) &&
                                     !hostApp.isRestPathInternalAtlassianFunctionality(req) &&
                                     !hostApp.isJiraCrowdRequest(req);
            // ...a complete lockdown blocks them as well
            boolean shouldBlockRequest = urlIsApiTokenRestricted &&
                                         ! apiTokenService.requestHasApiToken(req) &&
                                         (isExternalCall || kerbConfManager.isRestApiCompleteLockdown());
            // Example: a host-internal call to a restricted endpoint without a token passes unless
            // complete lockdown is on; an external call without a token is always blocked.
            if (shouldBlockRequest) {
                // A configured error message wins; otherwise the default message built from the
                // request URI is used.
                String blockedMessage = Option.of(kerbConfManager.getLockedRestApiErrorPageMessage())
                        .getOrElse(kerbConfManager.getDefaultLockedRestApiErrorPageMessage(req.getRequestURI()));
                res.sendError(HttpServletResponse.SC_FORBIDDEN, blockedMessage);
                // The username for the audit entry comes from a Basic Authorization header when
                // one is present, otherwise "<unknown>".
                String username = HttpUrlUtils.credentialsWithBasicAuthSingleHeader(req).map(usernameAndPassword -> usernameAndPassword._1()).getOrElse("<unknown>");
                auditLogFacade.loginFailed(username, "REST API Basic Auth", "REST API access is restricted to API Token authentication only.");
                log.debug(blockedMessage);
                // The response is committed by sendError, so the chain is not continued.
                return;
            }
        }

        if (idpConfManager.isAuthenticatedAnonymousBrowsingSessionActive(req)) {
            HttpSession session = req.getSession(false);
            // Both session attributes are optional: a missing user name logs as "<anonymous>" and
            // a missing provider id becomes an empty string before the provider lookup.
            String sessionUser = Option.of(session.getAttribute("KSSO_AUTH_ANONYMOUS_BROWSING_USER"))
                                       .map(String.class::cast)
                                       .getOrElse("<anonymous>");
            String idpId = Option.of(session.getAttribute("KSSO_AUTH_ANONYMOUS_BROWSING_SESSION_IDP_ID"))
                    .map(String.class::cast)
                    .getOrElse("");
            IdpConfiguration configuration = idpConfManager.getIdentityProviderById(idpId);
            // Visiting the main login page ends the anonymous browsing session by invalidating it;
            // processing then continues into the normal login flow below.
            if (hostApp.isMainLoginPage(requestURI)) {
                log.debug("Invalidating session of authenticated anonymous browsing session for user: {} ", sessionUser);
                session.invalidate();
            } else if (configuration.isAuthenticatedAnonymousBrowsingEnabled()) {
                log.debug("Authenticated anonymous browsing session is enabled and user: {} has an active session. Aborting login.", sessionUser);
                chain.doFilter(req, res);
                return;
            }
        }
        // Requests that none of the mapping rules select pass through untouched.
        if (!isMappedRequest(req)) {
            log.trace("Request for {} is not mapped", requestURI);
            chain.doFilter(request, response);
            return;
        }


        if (isForwarded(req)) {
            log.debug("Initiating SSO on forwarded request from; {} to: {}",
                    req.getAttribute(RequestDispatcher.FORWARD_REQUEST_URI),
                    req.getRequestURI());
        }

        log.debug("KerberosFilter processing requestUri {}", requestURI);

        // The SAML login resource is added whenever the condition holds, regardless of which
        // branch below handles the request.
        if (loginScriptCondition.shouldAddLoginScripts(req)) {
            webResourceManager.requireResource(PluginKey.getPluginKey() + ":saml-login");

        }

        if (hostApp.isLoggedIn(req)) {
            log.debug("isLoggedIn(req) -> doFilter");

            // For an already logged-in request carrying an API token, the wrapped request hides
            // the Authorization header from everything later in the chain.
            if (hostApp.shouldTryApiTokenAuthentication(req) && apiTokenService.requestHasApiToken(req)) {
                chain.doFilter(removeAuthHeader(req), res);
                log.debug("Request has API token. Avoid attempting normal login");
                return;
            }

            chain.doFilter(req, res);
            return;
        }


        // Any exception while reading the license, or no license at all, lets the request through
        // with no SSO attempt.
        final PluginLicense pluginLicense;
        try {
            // getLicense is called twice, once to test and once to read, so both calls must return
            // the same result for this to hold.
            if (kerbConfManager.getLicenseManager().getLicense().isDefined()) {
                pluginLicense = kerbConfManager.getLicenseManager().getLicense().get();
            } else {
                pluginLicense = null;
            }
        } catch (Exception e) {
            log.error("Exception getting Kerberos plugin configuration", e);
            chain.doFilter(request, response);
            return;
        }
        if (pluginLicense == null) {
            chain.doFilter(request, response);
            return;
        }
        if (!pluginLicense.isValid()) {
            log.info("License is not valid" + pluginLicense.getError().get().name());
            chain.doFilter(request, response);
            return;
        }

        // Header authentication is tried first; getUsernameFromHeader returns a value only for
        // allowed source addresses and a configured header name.
        String usernameFromHeader = getUsernameFromHeader(req);
        if (usernameFromHeader != null) {
            try {
                PrincipalEntry principalEntry = userLookupService.resolveUserInDirectories(usernameFromHeader, true);
                // On success the login event is published, the user is authenticated with the
                // host, and the chain continues; a missing user or a lookup exception is audited
                // and the request falls through to the mechanisms below.
                if (principalEntry.getPrincipal().isPresent()) {
                    Principal principal = principalEntry.getPrincipal().get();

                    //Publish event for any plugins that wants to act on successful logins
                    hostApp.publishUserAuthenticatedEvent(principal);
                    authenticateWithProduct(req, res, principal);
                    auditLogFacade.loginSuccess(principal.getName(), "HeaderUsername");

                    chain.doFilter(req, res);
                    return;
                }
                auditLogFacade.loginFailed(null, "HeaderUsername", "Could not find username " + usernameFromHeader + " in any directory. Trying other mechanisms to log in user.");
            } catch (Exception e) {
                auditLogFacade.loginFailed(null, "HeaderUsername", "Failed looking up " + usernameFromHeader +". Trying other mechanisms to log in user.");
            }
        }

        // A valid token whose user lookup returns FOUND authenticates and continues with the
        // header hidden; an invalid token gets 401; a valid token whose user is missing or not
        // FOUND continues unauthenticated with the original request.
        if (hostApp.shouldTryApiTokenAuthentication(req) && apiTokenService.requestHasApiToken(req)) {
            Validation<String, UserProfile> validation = apiTokenService.verifyApiToken(req);
            if (validation.isValid()) {
                UserProfile userProfile = validation.get();
                String username = userProfile.getUsername();

                Option<PrincipalEntry> principalEntry = Option.of(userLookupService.lookupUser(username, false));
                if (principalEntry.isDefined() && principalEntry.get().getUserState() == PrincipalEntry.UserState.FOUND ) {
                    principalEntry.get().getPrincipal().ifPresent(principal -> authenticateWithProduct(req, res, principal));
                    chain.doFilter(removeAuthHeader(req), res);
                    return;
                }
            } else if (apiTokenService.requestHasApiToken(req) && validation.isInvalid()) {
                res.sendError(HttpServletResponse.SC_UNAUTHORIZED, "API Token not valid.");
                return;
            }
            chain.doFilter(req, res);
            return;
        }

        // Requests that already carry host auth tokens are left for the host to authenticate.
        if (hostApp.isAuthTokenRequest(req)) {
            log.debug("Not processing request because it already has auth tokens");
            chain.doFilter(req, res);
            return;
        }

        // let login actions pass before doing kerberos, such as client-side Jira login.jsp form submits
        if (hostApp.isLoginRequest(req)) {
            // The manual-login record logs the configured remote address, the submitted username
            // and the User-Agent at warn level.
            if (kerbConfManager.isManualLoginLogEnabled()) {
                String username = hostApp.getLoginRequestUsername(req);
                manualLoginLog.warn("Username/password login attempt recorded: ip: " + kerbConfManager.getRemoteIpAddress(req) + ", username: " + username + ", userAgent: " + req.getHeader("User-Agent"));
            }
            log.debug("isLoginRequest(req) -> doFilter");

            chain.doFilter(req, res);
            return;
        }

        // if Kerberos SSO should be attempted for this request
        if (shouldDoKerberos(req, res)) {

            String atz = req.getHeader("Authorization");
            // Without a "Negotiate " Authorization header this is the first round: the attempt is
            // counted, the status and challenge header are set, and dispatchToLogin then produces
            // the rest of the response.
            if (atz == null || !atz.startsWith("Negotiate ")) {
                // send 401 Unauth with WWW-Authenticate header so browsers will start negotiation
                kerbConfManager.getStats().attempt();
                res.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                res.setHeader("WWW-Authenticate", "Negotiate");
                log.debug(" Sending WWW-Authenticate header to IP: " + req.getRemoteAddr() + ", X-forwarded-for: " +
                        req.getHeader("x-forwarded-for") + ", UserAgent: " + req.getHeader("User-Agent"));

                dispatchToLogin(req, res, chain);
                return;
            }

            // A fresh SpNego per request holds the negotiation result and the authorised principal
            // read further down.
            final SpNego spNego = new SpNego();

            final DecodedKerberosToken decodedKerberosToken;
            try {
                // Decoding failures are split by cause: NTLM wrapped in SPNEGO, raw NTLM, SPNEGO
                // without a Kerberos mechanism, and anything else; each has its own statistic and
                // failure text, and all end in 401 plus dispatchToLogin.
                decodedKerberosToken = kerbConfManager.decodeKerberosToken(req);
            } catch (Exception e) {
                if (e instanceof SpNego.NtlmTokenException) {
                    kerbConfManager.getStats().wrongTokenNtlm();
                    log.info("Negotiate token is an NTLM token from client " + getRemoteIp(req));
                    failureListener.failed(LoginAttempt.attempt("Client sent SPNego token with wrapped NTLM token.", getRemoteIp(req)).token(atz).exception(e), req.getRequestURI());
                } else if (e instanceof SpNego.DirectNtlmTokenException) {
                    kerbConfManager.getStats().wrongTokenNtlm();
                    log.info("Client sent an NTLM token from client " + getRemoteIp(req));
                    failureListener.failed(LoginAttempt.attempt("Client sent an NTLM token instead of Kerberos/SPNEGO", getRemoteIp(req)).token(atz).exception(e), req.getRequestURI());
                } else if (e instanceof SpNego.NoKerberosMechException) {
                    kerbConfManager.getStats().wrongTokenNotKerberos();
                    log.info("Negotiate token does not have any Kerberos tokens from client " + getRemoteIp(req));
                    failureListener.failed(LoginAttempt.attempt("Client sent an SPNEGO token wrapping a non-Kerberos token", getRemoteIp(req)).token(atz).exception(e), req.getRequestURI());
                } else {
                    failureListener.failed(LoginAttempt.attempt("Failed to parse the client token", getRemoteIp(req)).token(atz).exception(e), req.getRequestURI());
                    kerbConfManager.getStats().failedDecodingToken();
                    log.error("Exception decoding SPNEGO token from client " + getRemoteIp(req), e);
                }
                res.setStatus(HttpServletResponse.SC_UNAUTHORIZED);

                log.debug("shouldDoKerberos() -> dispatchToLogin");
                dispatchToLogin(req, res, chain);
                return;
            }

            final Subject subject;
            // Catching Throwable covers errors as well as exceptions from building the subject and
            // negotiating; either way the request continues unauthenticated and without a 401
            // status set here.
            try {
                subject = kerbConfManager.getSubject(decodedKerberosToken);
                spNego.negotiate(subject, req, res);
            } catch (Throwable e) {
                //Do not return 401 if error.
                log.error("Unexpected error negotiating SPNEGO token", e);
                auditLogFacade.loginFailed(null, "Kerberos", "Unexpected error negotiating SPNEGO token.");
                chain.doFilter(request, response);
                return;
            }

            // filter.negotiate returned normally,
            // check the result and if invalid token, send 401 to client again for new auth
            if (spNego.getResult() == SpNegoResult.AUTHORIZED) {

                PrincipalEntry principalEntry = userLookupService.lookupUser(spNego.getAuthorizedPrincipal(), true);

                // No account for the principal: the name is exposed to the login page and the
                // login fallback runs; no status is set here.
                if (!principalEntry.getPrincipal().isPresent()) {
                    failureListener.failed(LoginAttempt.attempt("User account not found", getRemoteIp(req)).token(atz).user(spNego.getAuthorizedPrincipal()), req.getRequestURI());
                    kerbConfManager.getStats().missingUser();

                    log.debug("Kerberos ticket OK -> User account not found");
                    auditLogFacade.loginFailed(spNego.getAuthorizedPrincipal(), "Kerberos", "User account not found.");

                    req.setAttribute(USERNAME_ANONYMOUS_USER, spNego.getAuthorizedPrincipal());
                    dispatchToLogin(req, res, chain);

                    return;
                }

                Principal principal = principalEntry.getPrincipal().get();

                //Publish event for any plugins that wants to act on successful logins
                hostApp.publishUserAuthenticatedEvent(principal);

                if (principalEntry.getUserState() == PrincipalEntry.UserState.INACTIVE) {
                    failureListener.failed(LoginAttempt.attempt("User account is not active", getRemoteIp(req)).token(atz).user(principal.getName()), req.getRequestURI());
                    kerbConfManager.getStats().lacksPermission();
                    log.debug("Kerberos ticket OK -> User account not active");
                    auditLogFacade.loginFailed(principal.getName(), "Kerberos", "User account not active.");
                    dispatchToLogin(req, res, chain);
                    return;
                }

                // only users in the required groups may use Kerberos SSO
                if (!hostApp.isUserInRequiredGroups(principal.getName())) {
                    failureListener.failed(LoginAttempt.attempt("User account lacks required group(s) " + StringUtils.join(kerbConfManager.getRequiredGroups(), ","), getRemoteIp(req)).token(atz).user(
                            principal.getName()), req.getRequestURI());
                    kerbConfManager.getStats().lacksRequiredGroup();

                    if (!kerbConfManager.isUserdetailsInCommentsEnabled()) {
                        // suspend Kerberos for this session for a while
                        refreshKerberosLockout(req);
                    }
                    log.debug("Kerberos ticket OK -> User account lacks required group(s)");
                    auditLogFacade.loginFailed(principal.getName(), "Kerberos", "User account lacks required group(s).");

                    // expose the principal name to the login page
                    req.setAttribute(USERNAME_ANONYMOUS_USER, principal.getName());
                    dispatchToLogin(req, res, chain);
                    return;
                }

                // users without canUse/canLogin permission may not use Kerberos SSO
                if (hostApp.shouldRequireCanLogin(req)) {
                    if (!hostApp.canLogin(principal, req)) {
                        failureListener.failed(LoginAttempt.attempt("User account lacks login permission", getRemoteIp(req)).token(atz).user(principal.getName()), req.getRequestURI());
                        kerbConfManager.getStats().lacksPermission();
                        log.debug("Kerberos ticket OK -> User accounts lacks canUse/canLogin");
                        auditLogFacade.loginFailed(principal.getName(), "Kerberos", "User accounts lacks canUse/canLogin.");

                        // expose the principal name to the login page
                        req.setAttribute(USERNAME_ANONYMOUS_USER, principal.getName());
                        dispatchToLogin(req, res, chain);
                        return;
                    }
                }

                // With Kerberos disabled globally, login still finishes when the directory or
                // group rules allow this user; otherwise the request continues unauthenticated.
                if (kerbConfManager.isKerberosEnabled()) {
                    //Kerberos auth is enabled
                    finishSuccessfulKerberosLogin(req, res, principal, chain);
                } else {
                    //Kerberos is not enabled
                    List<Directory> dirsAllowing = new ArrayList<Directory>();
                    // If listing directories fails, the list stays empty, so only the allow and
                    // disallow group settings can admit the user.
                    try {
                        dirsAllowing = userLookupService.getDirectoriesAllowingKerberosLogin();
                    } catch(RuntimeException e) {
                        log.warn("Not able to search for directories: " + e.getMessage());
                    }
                    if (userLookupService.userInAllowedDirectoryOrGroup(req, dirsAllowing, hostApp, kerbConfManager.getAllowKerberosLoginGroups(), kerbConfManager.getDisallowKerberosLoginGroups(), principal.getName())) {
                        finishSuccessfulKerberosLogin(req, res, principal, chain);
                    } else {
                        chain.doFilter(req, res);
                    }
                }


            } else {

                // Each known failure result records its own statistic and audit text; a result
                // matching none of these only gets the 401 status and the login fallback.
                if (spNego.getResult() == SpNegoResult.AUTHORIZATION_FAILED) {
                    failureListener.failed(LoginAttempt.attempt("Failed to validate client token", getRemoteIp(req)).token(atz).exception(spNego.getException()), req.getRequestURI());
                    auditLogFacade.loginFailed(null, "Kerberos", "Failed to validate client token.");
                    kerbConfManager.getStats().authFailed();
                } else if (spNego.getResult() == SpNegoResult.WRONG_TOKEN_BASIC) {
                    failureListener.failed(LoginAttempt.attempt("Client sent a Basic token", getRemoteIp(req)).token(atz), req.getRequestURI());
                    auditLogFacade.loginFailed(null, "Kerberos", "Client sent a Basic token.");
                    kerbConfManager.getStats().wrongTokenBasic();
                } else if (spNego.getResult() == SpNegoResult.WRONG_TOKEN_NTLM) {
                    failureListener.failed(LoginAttempt.attempt("Client sent an NTLM token", getRemoteIp(req)).token(atz), req.getRequestURI());
                    auditLogFacade.loginFailed(null, "Kerberos", "Client sent an NTLM token.");
                    kerbConfManager.getStats().wrongTokenNtlm();
                } else if (spNego.getResult() == SpNegoResult.WRONG_TOKEN_NOT_NEGOTIATE) {
                    failureListener.failed(LoginAttempt.attempt("Client sent a non-Negotiate token", getRemoteIp(req)).token(atz), req.getRequestURI());
                    auditLogFacade.loginFailed(null, "Kerberos", "Client sent a non-Negotiate token.");
                    kerbConfManager.getStats().wrongTokenNotNegotiate();
                } else if (spNego.getResult() == SpNegoResult.FAILED_PARSING_TOKEN) {
                    failureListener.failed(LoginAttempt.attempt("Failed parsing token", getRemoteIp(req)).token(atz), req.getRequestURI());
                    auditLogFacade.loginFailed(null, "Kerberos", "Failed parsing token.");
                    kerbConfManager.getStats().failedParsingToken();
                }
                res.setStatus(HttpServletResponse.SC_UNAUTHORIZED);

                log.debug("Kerberos ticket INVALID -> dispatchToLogin fallback");
                dispatchToLogin(req, res, chain);
            }
        } else {
            // When Kerberos is not attempted, federated SSO can still send the user to login,
            // which may become a hard redirect to an identity provider.
            if (this.loginScriptCondition.shouldDoFederatedSSO(req)) {
                log.debug("shouldAddLoginScript() -> dispatchToLogin");
                dispatchToLogin(req, res, chain);
            } else {
                log.debug("Should not do Kerberos or SAML doFilter");
                chain.doFilter(request, response);
            }
        }
    }

    /**
     * Authenticates the user (setting the remember-me cookie when enabled), counts a success,
     * sends "Persistent-Auth: false", audits, and hands the chain to the host's post-login action;
     * this method never calls chain.doFilter itself.
     */
    private void finishSuccessfulKerberosLogin(HttpServletRequest req, HttpServletResponse res, Principal principal, FilterChain chain) throws ServletException, IOException {
        authenticateWithProduct(req, res, principal);
        kerbConfManager.getStats().success();
        res.setHeader("Persistent-Auth", "false");

        log.debug("Kerberos ticket OK -> login success");
        auditLogFacade.loginSuccess(principal.getName(), "Kerberos");

        hostApp.postSuccessfulLoginWithKerberosAction(principal, req, res, chain);
    }

    private boolean isForceUIForTest(HttpServletRequest req) {
        // A plain substring test, so "forceUIForTest" anywhere in the query string counts.
        String qry = req.getQueryString();
        return qry != null && qry.contains("forceUIForTest");
    }

    private void refreshKerberosLockout(HttpServletRequest req) {
        // Creates a session if needed; writing a new timestamp restarts the 30-minute window.
        req.getSession(true).setAttribute(LOCKOUT_TIMESTAMP, System.nanoTime());
    }

    private boolean querystringHas(String queryStringPart, HttpServletRequest req) {
        // StringUtils.contains returns false for a null query string, and the match is by
        // substring, so "nokerberosSession" also contains "kerberosSession" and "nokerberos".
        return StringUtils.contains(req.getQueryString(), queryStringPart);
    }

    private void setNokerberosSession(HttpServletRequest req) {
        //If we see parameter, append to session
        if (querystringHas("nokerberosSession", req)) {
            // getSession() creates a session when none exists, so the flag persists for later
            // requests.
            req.getSession().setAttribute("nokerberosSession", true);
        } else if (querystringHas("kerberosSession", req)) {
            //If we see parameter, remove from session
            req.getSession().removeAttribute("nokerberosSession");
        }
    }

    private boolean shouldDoKerberos(HttpServletRequest req, HttpServletResponse res) {

        // req.getSession() creates a session for every request that reaches here; the "nokerberos"
        // query substring disables Kerberos for this request only.
        if (req.getSession().getAttribute("nokerberosSession") != null || querystringHas("nokerberos", req)) {
            return false;
        }

        // With Kerberos disabled globally, negotiation still goes ahead if any directory allows
        // Kerberos login or any allow or disallow group is configured.
        if (!kerbConfManager.isKerberosEnabled()) {

            //Kerberos login might still be enabled in specific directories
            List<Directory> directories = userLookupService.getDirectoriesAllowingKerberosLogin();

            if (directories.size() == 0 &&
                    kerbConfManager.getAllowKerberosLoginGroups().size()==0 &&
                    kerbConfManager.getDisallowKerberosLoginGroups().size()==0) {
                return false; // don't take action unless kerberos is enabled
            }
        }

        if (!kerbConfManager.isKeytabConfigured()) {
            return false; // don't take action unless we have a keytab, login will fail anyway
        }

        // The User-Agent must be enabled in configuration; the header value is passed as-is and
        // may be null.
        if (!kerbConfManager.isUserAgentEnabled(req.getHeader("User-agent"))) {
            return false;
        }

        String internalPathOfReq = HttpUrlUtils.getInternalPath(req);
        String remoteIpAddress = kerbConfManager.getRemoteIpAddress(req);
        boolean isRestApi = hostApp.isRestApi(internalPathOfReq);
        IpRestrictionConfig ipRestrictionConfig = kerbConfManager.getIpRestrictionConfig();

        // REST paths are checked against their own IP filter and all other paths against the
        // global one, so an address can be allowed for one and refused for the other.
        if (!isRestApi && ! ipRestrictionConfig.globalIpFilter().isRemoteAddressEnabled(remoteIpAddress)) {
            return false;
        }
        if (isRestApi && ! ipRestrictionConfig.restIpFilter().isRemoteAddressEnabled(remoteIpAddress)){
            return false;
        }

        // when the user has asked to log in manually
        if (hostApp.shouldLoginManually(req, res)) {
            return false;
        }

        HttpSession session = req.getSession(false);
        if (session != null) {
            Long lockoutTime = (Long) session.getAttribute(LOCKOUT_TIMESTAMP);
            // With no timestamp the elapsed time is treated as Long.MAX_VALUE; a lockout set 600
            // seconds ago gives 600, which is under 1800, so no negotiation is started.
            long secondsSinceLockout = lockoutTime == null ?
                    Long.MAX_VALUE :
                    TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - lockoutTime);
            if (secondsSinceLockout < 1800) {
                if (log.isDebugEnabled()) {
                    log.debug("Not initiating SPNEGO/WWW-Authenticate for request to '{}': Previous lockout {} seconds ago.", req.getRequestURI(), secondsSinceLockout);
                }
                failureListener.failed(LoginAttempt.attempt("Client session in temporary Kerberos lockout (user missing required group(s))", getRemoteIp(req)), req.getRequestURI());
                kerbConfManager.getStats().kerberosLockout();
                return false;
            }
        }

        return true;
    }

    /**
     * A request is mapped when any one rule holds: a host-mapped path, a mapped REST path, an
     * enabled and not excluded preemptive path, a login request, an API-token candidate, or a
     * username header; the order affects only which rule is logged.
     */
    private boolean isMappedRequest(HttpServletRequest req) {
        String r = HttpUrlUtils.getInternalPath(req);
        if (hostApp.isRequestMapped(req, r)) {
            log.debug("hostApp.isRequestMapped({}) => true", r);
            return true;
        }
        if(hostApp.isRESTRequestMapped(req,r)){
            log.debug("hostApp.isRestRequestMapped({}) => true", r);
            return true;
        }

        if (hostApp.isPreemptiveRequestMapped(req) &&
            kerbConfManager.isPreemptiveAuthEnabled() &&
            !isPreemptivePathExcluded(req)) {

            log.debug("hostApp.isPreemptiveRequestMapped({}) => true", r);
            return true;
        }

        if (hostApp.isLoginRequest(req)) {
            log.debug("hostApp.isLoginRequest({}) => true", r);
            return true;
        }

        if (hostApp.shouldTryApiTokenAuthentication(req)) {
            log.debug("AtlasKerberosFilter.shouldTryApiAuthentication({}) => true", r);
            return true;
        }

        if (getUsernameFromHeader(req) != null) {
            log.debug("AtlasKerberosFilter.getUsernameFromHeader({}) => true", r);
            return true;
        }

        log.debug("AtlasKerberosFilter.isMappedRequest({}) => FALSE", r);
        return false;
    }

    private String getUsernameFromHeader(HttpServletRequest req) {
        // The source address is the socket address, or, when that setting is enabled, the value
        // from getRemoteIpHeaderAuth; the result is then checked against the configured allow
        // list.
        String remoteAddr = req.getRemoteAddr();
        if (kerbConfManager.isHeaderauthUseXForwardedFor()) {
            remoteAddr = getRemoteIpHeaderAuth(req); // Checks [IP::client_addr] and X-forwarded-For
        }
        String headerAttribute = kerbConfManager.getHeaderUsernameAttribute();
        String qs = req.getQueryString();
        // The "noheadersso" and "noautosso" query substrings both turn header login off for this
        // request.
        boolean skipHeaderAuth = StringUtils.contains(qs, "noheadersso") || StringUtils.contains(qs, "noautosso");

        if (IpRestrictionFilter.match(remoteAddr, kerbConfManager.getHeaderUsernameIpUnblockedlist()) && headerAttribute != null && !skipHeaderAuth) {
            // Returns whatever the configured header holds, which is null when the request lacks
            // that header.
            return req.getHeader(headerAttribute);
        } else {
            return null;
        }
    }

    /**
     * Forwarded requests are never excluded; otherwise the context-relative path is lower-cased
     * and the query appended, then tested by prefix against each excluded path.
     */
    private boolean isPreemptivePathExcluded(HttpServletRequest req) {
        if (isForwarded(req)) {
            return false;
        }
        String r = req.getRequestURI().substring(req.getContextPath().length()).toLowerCase();
        if (req.getQueryString() != null) {
            r += "?" + req.getQueryString();
        }
        for (String excludedPath : kerbConfManager.getPreemptiveAuthExcludedPaths()) {
            if (excludedPath != null && excludedPath.endsWith("*")) {
                excludedPath = excludedPath.substring(0, excludedPath.length()-1);
            }
            if (r.startsWith(excludedPath.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    private boolean isForwarded(HttpServletRequest req) {
        // The container sets this attribute when the request was forwarded with a
        // RequestDispatcher.
        return req.getAttribute(RequestDispatcher.FORWARD_REQUEST_URI) != null;
    }

    private boolean isProductMatch() {
        // True as soon as the host matches any configured product name; an empty product list
        // matches nothing.
        for (String product : this.products) {
            if (this.hostApp.isProductMatch(product)) {
                return true;
            }
        }

        return false;
    }

    protected static String getRemoteIpHeaderAuth(HttpServletRequest req) {
        // Header precedence is "[IP::client_addr]", then X-Forwarded-For, then the socket address;
        // the header value is returned unparsed, so a list such as "a, b" comes back whole.
        String forwardedFor = req.getHeader("[IP::client_addr]");
        if (forwardedFor != null) {
            return forwardedFor;
        }
        forwardedFor = req.getHeader("X-Forwarded-For");
        if (forwardedFor != null) {
            return forwardedFor;
        }
        return req.getRemoteAddr();
    }

    /**
     * Used for failure and log entries; like getRemoteIpHeaderAuth it returns an X-Forwarded-For
     * value whole, falling back to the socket address.
     */
    protected static String getRemoteIp(HttpServletRequest req) {
        String forwardedFor = req.getHeader("X-Forwarded-For");
        if (forwardedFor != null) {
            return forwardedFor;
        }
        return req.getRemoteAddr();
    }

    /**
     * A hard redirect is chosen only when it is not disabled, the user has not asked for manual
     * login, federated SSO applies and exactly one provider has the HARD redirect policy;
     * otherwise null.
     */
    private IdpConfiguration getSamlHardRedirectProvider(HttpServletRequest req, HttpServletResponse resp) {
        if (!hostApp.shouldDisableHardRedirect(req) && !hostApp.shouldLoginManually(req, resp)) {
            List<IdpConfiguration> alls = idpConfManager.getProvidersByRedirectPolicy(IdpConfiguration.RedirectPolicy.HARD);
            if (loginScriptCondition.shouldDoFederatedSSO(req) && alls.size() == 1) {
                return alls.get(0);
            }
        }
        return null;
    }

    /**
     * Either writes a meta-refresh page to the single hard-redirect provider or delegates to the
     * host's own login dispatch with the chain.
     */
    private void dispatchToLogin(HttpServletRequest req, HttpServletResponse resp, FilterChain chain) throws ServletException, IOException {
        log.debug("is response committed {}", resp.isCommitted());

        IdpConfiguration autoRedirect = getSamlHardRedirectProvider(req, resp);
        if (autoRedirect != null) {
            metaRefresh(req, resp, autoRedirect);
        } else {
            hostApp.dispatchToLogin(req, resp, chain);
        }
    }

    /**
     * Writes an HTML page that refreshes after one second to the service-provider login URL for
     * the provider, with a Cancel link back to this URL plus "?noautosso", which turns off header
     * login in getUsernameFromHeader.
     */
    protected final void metaRefresh(HttpServletRequest req, HttpServletResponse resp, IdpConfiguration idpConfiguration) throws IOException {
        String target = hostApp.getRedirectTarget(req);
        resp.setContentType("text/html");
        StringBuilder cancelLink = new StringBuilder();
        cancelLink.append(req.getRequestURL().toString());
        cancelLink.append("?noautosso");
        String url = this.idpConfManager.getServiceProviderLoginURL(req, idpConfiguration.getId());
        // The host's redirect target wins; otherwise the current URI and query are used, e.g.
        // "/ctx/browse?x=1" becomes "?target=" followed by that string URL-encoded.
        if (target != null) {
            url += "?target=" + HttpUrlUtils.urlEncode(target);
        } else {
            String qs = (req.getQueryString() != null) ? ("?" + req.getQueryString()) : "";
            url += "?target=" + HttpUrlUtils.urlEncode(req.getRequestURI() + qs);
        }
        // hd: hosted domain hint for the identity provider
        if (idpConfiguration.isHostedDomain() && idpConfiguration.getKnownDomains().iterator().hasNext()) {
            url += "&hd=" + idpConfiguration.getKnownDomains().iterator().next();
        }

        // Both the target URL and the cancel link are HTML-escaped before being placed in
        // attributes.
        resp.getWriter().print("<html><head><meta http-equiv=\"refresh\""
                + " content=\"1;URL='" + StringEscapeUtils.escapeHtml4(url) + "'\" /></head>"
                + "<p>Redirecting to sign-on.. <a style=\"font-size:small\" href=\"" + StringEscapeUtils.escapeHtml4(cancelLink.toString()) + "\">Cancel</a></p></html>");
    }

    @Override
    public void destroy() {
    }

    /**
     * The remember-me cookie is set before host authentication when enabled; the host's result is
     * returned.
     */
    private Principal authenticateWithProduct(HttpServletRequest req, HttpServletResponse res, Principal user) {
        if (kerbConfManager.isRemembermeCookieEnabled()) {
            hostApp.setRememberMeCookie(req, res, user.getName());
        }
        return this.hostApp.authenticateWithProduct(req, res, user);
    }

    private HttpServletRequest removeAuthHeader(HttpServletRequest request) {
        // Wraps the request so the Authorization header is hidden, matched case-insensitively,
        // from getHeaderNames, getHeaders and getHeader alike.
        return new HttpServletRequestWrapper(request) {

            private Set<String> headerNameSet;


            @Override
            public Enumeration<String> getHeaderNames() {
                // The filtered header-name set is built lazily on first use and reused; as a
                // HashSet it does not keep the wrapped request's header order.
                if (headerNameSet == null) {

                    headerNameSet = new HashSet<>();

                    Enumeration<String> wrappedHeaderNames = super.getHeaderNames();
                    while (wrappedHeaderNames.hasMoreElements()) {
                        String headerName = wrappedHeaderNames.nextElement();
                        if ("Authorization".equalsIgnoreCase(headerName)) {
                            continue;
                        }
                        headerNameSet.add(headerName);
                    }
                }
                return Collections.enumeration(headerNameSet);
            }

            @Override
            public Enumeration<String> getHeaders(String name) {
                if ("Authorization".equalsIgnoreCase(name)) {
                    return Collections.emptyEnumeration();
                }
                return super.getHeaders(name);
            }

            @Override
            public String getHeader(String name) {
                if ("Authorization".equalsIgnoreCase(name)) {
                    return null;
                }
                return super.getHeader(name);
            }
        };
    }
}
