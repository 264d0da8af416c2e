/*
 * Handles the browser's return from an OpenID Connect provider and turns it into a
 * host-application login or a recorded test result. doGetKsso checks the state and code
 * parameters, checks that the same browser started the login, and pops the login data that was
 * cached under the state. It then checks the issuer, has the OIDC library exchange the code, and
 * evaluates the returned profile. The test flag stored with the cached data picks the branch: test
 * runs store and render a result page, and real logins go through performAtlassianLogin and the
 * post-processor into finishAtlassianLogin or an anonymous-browsing session. Each cached state can
 * be used only once, because popping removes it before any later check.
 */
package org.obredor.atlaskerb.identityproviders.oidc;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.crowd.directory.DbCachingRemoteDirectory;
import com.atlassian.crowd.directory.RemoteCrowdDirectory;
import com.atlassian.crowd.directory.SynchronisableDirectoryProperties;
import com.atlassian.crowd.directory.loader.DbCachingRemoteDirectoryInstanceLoader;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectoryType;
import com.atlassian.crowd.exception.ApplicationAccessDeniedException;
import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.atlassian.crowd.exception.InactiveAccountException;
import com.atlassian.crowd.exception.InvalidAuthenticationException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.model.authentication.UserAuthenticationContext;
import com.atlassian.crowd.model.authentication.ValidationFactor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.user.UserManager;
import com.obtetro.oidc.OidcData;
import com.obtetro.servlet.http.HttpServletFacade;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;
import com.obtetro.servlet.http.HttpSessionFacade;

import io.vavr.control.Either;
import io.vavr.control.Option;

import jakarta.inject.Inject;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.net.URI;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.PluginKey;
import org.obredor.atlaskerb.SafeRedirect;
import org.obredor.atlaskerb.connector.ConnectorConfManager;
import org.obredor.atlaskerb.diagnostics.AuditLogFacade;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.identityproviders.FederatedIdentityResponseEvaluationResult;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.ResponseEvaluationCode;
import org.obredor.atlaskerb.identityproviders.oidc.evaluation.OidcResponseEvaluationResult;
import org.obredor.atlaskerb.identityproviders.oidc.evaluation.OidcResponseEvaluator;
import org.obredor.atlaskerb.identityproviders.postprocessing.SsoLoginPostProcessor;
import org.obredor.atlaskerb.identityproviders.postprocessing.SsoPostProcessingResult;
import org.obredor.atlaskerb.kerberos.PrincipalEntry;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.saml.ServiceProviderFactory;
import org.obredor.atlaskerb.saml.util.ErrorPageRenderer;
import org.obredor.atlaskerb.utils.CookieUtil;
import org.obredor.atlaskerb.utils.CrowdClassLoaderUtil;
import org.obredor.atlaskerb.utils.ErrorUtils;
import org.obredor.atlaskerb.utils.HttpUrlUtils;
import org.obredor.atlaskerb.utils.JsonWrapper;
import org.obredor.atlaskerb.utils.KssoStringUtils;
import org.obredor.atlaskerb.utils.ListParseUtils;
import org.obredor.atlaskerb.utils.SessionUtil;
import org.obredor.atlaskerb.utils.TestUtils;
import org.obredor.atlaskerb.websudo.WebSudoServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@UnrestrictedAccess
public class ResumeOidcLoginServlet extends HttpServletFacade {
    /**
     * Path of this servlet below the base URL; prepareTargetUrl builds the same path below the
     * context path so that a target pointing back at the callback can be recognised.
     */
    private final static String RELATIVE_SERVLET_URL = "/plugins/servlet/" + PluginKey.getPluginKeyBasepart() + "/callback";
    private final static Logger log = LoggerFactory.getLogger(ResumeOidcLoginServlet.class);

    private final ApplicationProperties applicationProperties;
    private final KerbConfManager kerbConfManager;
    private final UserManager userManager;
    private final OidcDataCache oidcDataCache;
    private final IdpConfManager idpConfManager;
    private final HostApp hostApp;
    private final AuditLogFacade auditLogFacade;

    private final OidcResponseEvaluator responseEvaluator;
    private final ConnectorConfManager connectorConfManager;
    private final OidcLibWrapper oidcLibWrapper;
    private final SafeRedirect safeRedirect;

    private final ErrorPageRenderer errorPageRenderer;
    private final SsoLoginPostProcessor ssoLoginPostProcessor;

    /**
     * Marker looked for inside failure messages from the OIDC library; when present, resumeFailure
     * reports a multi-factor error instead of the generic one.
     */
    private static final String AMR_MISSING = "OIDC-QPUHZZ0D27";

    /**
     * Map the messages coming back from code flow resumption to KSSO error handling
     */
    static ErrorUtils.KssoError resumeFailure(final String libMessage, final String idpName, final String requiredAmr) {
        // A null message skips the marker test and yields the generic error, whose text then ends
        // in "null". Example: a message containing the marker, with requiredAmr "pwd,otp", gives
        // the MFA error naming the IdP and listing "pwd,otp".
        if (libMessage != null && libMessage.contains(AMR_MISSING))
            return ErrorUtils.createKssoError("KSSO-SC45AM95L3",
                    String.format("Identity provider '%s' requires multi-factor authentication, but the ID token's amr claim" +
                            " does not contain all of: %s. Make the identity provider send these values, or change 'Required amr values'" +
                            " or turn off 'Require multi-factor authentication' on its Enforce MFA page in Obredor SSO.", idpName, requiredAmr));
        return ErrorUtils.createKssoError("KSSO-I54BMS31JV", "Failed OIDC resume login: " + libMessage);
    }

    /**
     * The host app and OIDC library wrapper are fetched from their factories once, here, so every
     * request this servlet handles uses the same two instances.
     */
    @Inject
    public ResumeOidcLoginServlet(
            @ComponentImport final ApplicationProperties applicationProperties,
            @ComponentImport final UserManager userManager,
            final OidcDataCache oidcDataCache,
            final IdpConfManager idpConfManager,
            final AuditLogFacade auditLogFacade,
            final KerbConfManager kerbConfManager,
            final OidcResponseEvaluator responseEvaluator,
            final ConnectorConfManager connectorConfManager,
            final SafeRedirect safeRedirect,
            final HostAppFactory hostAppFactory,
            final JsonWrapper jsonWrapper,
            final OidcLibWrapperFactory oidcLibWrapperFactory,
            final ErrorPageRenderer errorPageRenderer,
            final SsoLoginPostProcessor ssoLoginPostProcessor
    ) {
        this.applicationProperties = applicationProperties;
        this.userManager = userManager;
        this.oidcDataCache = oidcDataCache;
        this.idpConfManager = idpConfManager;
        this.kerbConfManager = kerbConfManager;
        this.auditLogFacade = auditLogFacade;
        this.connectorConfManager = connectorConfManager;
        this.responseEvaluator = responseEvaluator;
        this.safeRedirect = safeRedirect;
        this.hostApp = hostAppFactory.getInstance();
        this.oidcLibWrapper = oidcLibWrapperFactory.getInstance();
        this.errorPageRenderer = errorPageRenderer;
        this.ssoLoginPostProcessor = ssoLoginPostProcessor;
    }


    /**
     * Builds the absolute callback address from the application's absolute base URL by delegating
     * to the String overload.
     */
    public static String getCallbackUrl(ApplicationProperties applicationProperties) {
        final String baseUrl = applicationProperties.getBaseUrl(UrlMode.ABSOLUTE);
        return ResumeOidcLoginServlet.getCallbackUrl(baseUrl);
    }

    public static String getCallbackUrl(String baseUrl) {
        // Plain concatenation: base URL B gives B followed by
        // /plugins/servlet/<basepart>/callback. URI.create throws IllegalArgumentException if the
        // joined text is not valid URI syntax.
        return URI.create(baseUrl + RELATIVE_SERVLET_URL).toString();
    }


    /**
     * Receive callback from OIDC provider (after incoming user auth).
     * Callback is internal to the host application, so it must be accessible
     * to anonymous callers.
     *
     * @param req  An incoming servlet request
     * @param resp An outgoing servlet response
     * @throws IOException on IO errors
     */
    @Override
    protected void doGetKsso(final HttpServletRequestFacade req,
                             final HttpServletResponseFacade resp) throws IOException {
        // Collects the provider's own error parts; it is only filled and shown when state or code
        // is missing.
        final List<String> errors = new ArrayList<>();
        final String issuer = req.getParameter("iss");
        final String state = req.getParameter("state");
        final String code = req.getParameter("code");
        final String error = req.getParameter("error");
        final String errorDescription = req.getParameter("error_description");


        // Without both state and code there is nothing to resume, so the provider's error and
        // error_description are joined with "; " into one 400 message. Example:
        // error=access_denied with description "User cancelled" gives "access_denied; User
        // cancelled". With neither present, the generic state-and-code message is used.
        if (StringUtils.isBlank(state) || StringUtils.isBlank(code)) {
            if (error != null) {
                errors.add(error);
            }

            if (errorDescription != null) {
                errors.add(errorDescription);
            }

            if (errors.isEmpty()) {
                errors.add(ErrorUtils.createErrorMessage("KSSO-B7O6HYJBLH", "Did not retrieve a valid state and code pair from OpenID Connect provider."));
            }

            errorPageRenderer.renderErrors(Response.Status.BAD_REQUEST, Collections.singletonList(StringUtils.join(errors, "; ")), null, resp);

            return;
        }

        // The binding check is skipped when the setting allows logins without browser binding. A
        // refusal also needs the state to still be cached. Because get does not consume the entry,
        // a refused callback leaves the pending login intact for the browser that started it. An
        // unknown state falls through to the not-pending error below.
        if (!kerbConfManager.isAllowOidcLoginWithoutBrowserBinding() && !OidcLoginBrowserBinding.isBound(req, state)
                && oidcDataCache.get(state).isDefined()) {
            log.warn(ErrorUtils.createErrorMessage("KSSO-7QX4WN2MZD",
                    "OIDC login refused: the browser finishing it did not start it. If logins started from another address than "
                            + applicationProperties.getBaseUrl(UrlMode.CANONICAL)
                            + " (such as a short host name) always fail, redirect that address to it. Browsers that block"
                            + " SameSite=None cookies cannot finish logins; the dark feature allowOidcLoginWithoutBrowserBinding turns this check off."));
            errorPageRenderer.renderError(Response.Status.BAD_REQUEST,
                    ErrorUtils.createErrorMessage("KSSO-7QX4WN2MZD", "Unable to resume login: it was not started in this browser. Try logging in again."),
                    null, resp);
            return;
        }

        // pop removes the entry before the filter runs, so even a mismatched entry is gone
        // afterwards. A second callback with the same state therefore finds nothing. The filter
        // requires the state stored inside the OIDC data to equal the request parameter; a missing
        // stored state counts as a mismatch.
        final Option<OidcDataWrapper> maybeOidcResumeDataWrapper = oidcDataCache.pop(state)
                .filter(oidcDataWrapper -> oidcDataWrapper.getOidcData().get("state")
                        .map(restoredState -> restoredState.equals(state))
                        .getOrElse(false));

        // Empty covers expired entries, reused callbacks and state mismatches alike, so all three
        // get the same message.
        if (maybeOidcResumeDataWrapper.isEmpty()) {
            log.warn(ErrorUtils.createErrorMessage("KSSO-CIK2G41VZA",
                    "OIDC login could not be resumed: it is not pending. It took more than 30 minutes, or the callback was opened twice (back button or reload)."));
            errorPageRenderer.renderError(Response.Status.BAD_REQUEST,
                    ErrorUtils.createErrorMessage("KSSO-CIK2G41VZA", "Unable to resume login. Try logging in again."), null, resp);
            return;
        }
        // The single-use state is consumed; drop the anti-fixation binding cookie with it.
        OidcLoginBrowserBinding.clear(req, resp, state, HttpUrlUtils.applicationUsesHttps(applicationProperties));


        // Values captured when the login started: which IdP, where to send the user afterwards,
        // and whether this is an admin test run rather than a real login.
        final OidcDataWrapper oidcResumeDataWrapper = maybeOidcResumeDataWrapper.get();
        final OidcData oidcResumeData = oidcResumeDataWrapper.getOidcData();
        final String idpConfigurationId = oidcResumeDataWrapper.getIdpId();
        final String targetUrl = oidcResumeDataWrapper.getTargetUrl();
        final boolean isTest = oidcResumeDataWrapper.isTest();

        // The cached IdP id must resolve to an OIDC configuration, since the result is cast and
        // used without further checks.
        final OidcIdpConfiguration idpConfiguration = (OidcIdpConfiguration) idpConfManager.getIdentityProviderById(idpConfigurationId);

        // Without a configured allow-list, the issuer stored when the login started is expected.
        final List<String> expectedIssuers =
                idpConfiguration.getIssuerAllowList().length == 0
                        ? Collections.singletonList(oidcResumeData.getIssuer().get())
                        : Arrays.asList(idpConfiguration.getIssuerAllowList());
        // The iss parameter must appear in the expected list, so an absent iss never matches a
        // non-null issuer. When no allow-list is configured, the stored issuer must be present,
        // because Option.get throws on an empty value.
        final boolean isIssuerParameterValid = !expectedIssuers.isEmpty() && expectedIssuers.contains(issuer);
        if (!isIssuerParameterValid) {
            // Only the REQUIRE_ISS_URL_PARAM policy ends the request on a mismatch; under any
            // other policy processing continues to the code exchange.
            if (idpConfiguration.getIssuerValidationPolicyForAuthResponse() == OidcIdpUtil.IssuerValidationPolicyForAuthResponse.REQUIRE_ISS_URL_PARAM) {
                final ErrorUtils.KssoError kssoError = ErrorUtils.createKssoError("KSSO-PV1EGF2FRR",
                        "OIDC issuer validation failed with policy " + idpConfiguration.getIssuerValidationPolicyForAuthResponse()
                                + ". Expected issuer(s): " + ListParseUtils.listToSeparatedString(io.vavr.collection.List.ofAll(expectedIssuers), KssoStringUtils.StringLiteral.COMMA_AND_SPACE)
                                + ". Actual issuer: " + issuer);
                // In a test run the failure is stored with the test result instead of being shown
                // as an error page. A failure while storing it is only logged.
                if (isTest) {
                    TestUtils.recordTestFailedAfterResponse(idpConfiguration, idpConfManager, oidcResumeData, kssoError,
                                    ResponseEvaluationCode.FAILED_OIDC_RESUME_LOGIN)
                            .onFailure(throwable -> log.warn(ErrorUtils.createErrorMessage("KSSO-TP7XLL997P",
                                    "Error recording test result: " + throwable.getMessage()), throwable));
                } else {
                    log.error(kssoError.asMessage());
                    errorPageRenderer.renderErrors(Response.Status.BAD_REQUEST,
                            Collections.singletonList(kssoError.asMessage()), null, resp);
                }

                return;
            }
        }

        // resume exchanges the code using the cached OIDC data. peekLeft runs only on failure: it
        // logs the mapped error and, for tests, records it, while a successful Right passes
        // through unchanged.
        final Either<String, OidcData> maybeResumed = oidcLibWrapper.resume(oidcResumeData, state, code)
                .peekLeft(leftMessage -> {
                    final ErrorUtils.KssoError kssoError = resumeFailure(leftMessage,
                            idpConfiguration.getName(), oidcResumeData.get("require_amr").getOrElse(""));
                    log.error(kssoError.asMessage());
                    if (isTest) {
                        TestUtils.recordTestFailedAfterResponse(idpConfiguration, idpConfManager, oidcResumeData, kssoError,
                                        ResponseEvaluationCode.FAILED_OIDC_RESUME_LOGIN)
                                .onFailure(throwable -> log.warn(ErrorUtils.createErrorMessage("KSSO-TP7XLL997P",
                                        "Error recording test result: " + throwable.getMessage()), throwable));
                    }
                });

        // Test runs render the test result page, which draws on the failure recorded in peekLeft.
        // Real logins rebuild the same message from the same inputs for the error page.
        if (maybeResumed.isLeft()) {
            if (isTest) {
                TestUtils.renderTestResult(req, resp, idpConfiguration, idpConfManager, userManager, state);
            } else {
                final String message = resumeFailure(maybeResumed.getLeft(),
                        idpConfiguration.getName(), oidcResumeData.get("require_amr").getOrElse(""))
                        .asMessage();
                errorPageRenderer.renderError(Response.Status.BAD_REQUEST, message, null, resp);
            }
            return;
        }

        final OidcData oidcDataAfterResume = maybeResumed.get();

        final Option<JSONObject> maybeProfileJson = oidcDataAfterResume.getProfile();
        // A successful exchange without a profile cannot be evaluated, so it is treated as a
        // failed resume. Test runs record it and render the result; real logins get a 400.
        if (maybeProfileJson.isEmpty()) {
            final ErrorUtils.KssoError kssoError = ErrorUtils.createKssoError("KSSO-5B9PSJG932", "profile is empty.");
            log.error(kssoError.asMessage());
            if (isTest) {
                TestUtils.recordTestFailedAfterResponse(idpConfiguration, idpConfManager, maybeResumed.get(), kssoError,
                                ResponseEvaluationCode.FAILED_OIDC_RESUME_LOGIN)
                        .onFailure(throwable -> log.warn(ErrorUtils.createErrorMessage("KSSO-PS9T75D3O2",
                                "Error recording test result: " + throwable.getMessage()), throwable));

                TestUtils.renderTestResult(req, resp, idpConfiguration, idpConfManager, userManager, state);
            } else {
                errorPageRenderer.renderError(Response.Status.BAD_REQUEST, kssoError.asMessage(), null, resp);
            }
            return;

        }
        final JSONObject profileJson = maybeProfileJson.get();

        // Evaluates the profile claims against the IdP configuration. The result carries the
        // searched username, the resolved principal and the directory used by the login steps
        // below.
        final OidcResponseEvaluationResult evaluationResult = responseEvaluator.evaluate(idpConfiguration, profileJson, true);

        // A failed evaluation in a test run is stored twice. First recordOidcTestResult stores a
        // copy of the evaluation whose message and code are replaced, together with the profile;
        // then recordTestFailedAfterResponse stores the failure, and the result page is rendered.
        if (evaluationResult.isFailed()) {
            final ErrorUtils.KssoError kssoError = ErrorUtils.createKssoError("KSSO-W7OR4T3R8R",
                    "Response evaluation failed: " + evaluationResult.getErrorMessage());
            log.error(kssoError.asMessage());

            if (isTest) {

                idpConfManager.recordOidcTestResult(idpConfigurationId, state,
                        OidcResponseEvaluationResult.Builder.of(evaluationResult)
                                .setErrorMessage(kssoError.asMessage())
                                .setCode(ResponseEvaluationCode.FAILED_OIDC_RESUME_LOGIN)
                                .build(), profileJson);

                TestUtils.recordTestFailedAfterResponse(idpConfiguration, idpConfManager, maybeResumed.get(), kssoError,
                                ResponseEvaluationCode.FAILED_OIDC_RESUME_LOGIN)
                        .onFailure(throwable -> log.warn(ErrorUtils.createErrorMessage("KSSO-9G5KATZURV",
                                "Error recording test result: " + throwable.getMessage()), throwable));
                TestUtils.renderTestResult(req, resp, idpConfiguration, idpConfManager, userManager, state);
            } else {
                errorPageRenderer.renderError(Response.Status.BAD_REQUEST, kssoError.asMessage(), null, resp);
            }

            return;
        }


        // A successful test run stores the evaluation and profile and renders the result page
        // without logging anyone in. Only non-test runs reach performAtlassianLogin, with the
        // target URL from the cached data.
        if (isTest) {
            idpConfManager.recordOidcTestResult(idpConfigurationId, state, evaluationResult, profileJson);

            TestUtils.recordTestProcedureAfterResponse(idpConfiguration, idpConfManager, maybeResumed.get(), evaluationResult.getCode());
            TestUtils.renderTestResult(req, resp, idpConfiguration, idpConfManager, userManager, state);
        } else {
            performAtlassianLogin(oidcDataAfterResume, targetUrl, evaluationResult, idpConfiguration, req, resp);
        }
    }

    /**
     * Gates run in order: a disabled IdP gives 400 and an invalid license gives 401. Only after
     * both does the post-processor choose between anonymous browsing, a full login, and an error
     * page.
     */
    private void performAtlassianLogin(OidcData oidcData, String requestedUrl, FederatedIdentityResponseEvaluationResult evaluationResult,
                                       OidcIdpConfiguration idpConfiguration, HttpServletRequestFacade req, HttpServletResponseFacade res) throws IOException {
        if (!idpConfiguration.isEnabled()) {
            final ErrorUtils.KssoError notEnabledError = ErrorUtils.createKssoError("KSSO-W1SI9BE0KO",
                    String.format("Failed to resume OIDC login. Identity provider %s (%s) is not enabled.",
                            idpConfiguration.getName(), idpConfiguration.getId()));
            log.warn(notEnabledError.asMessage());
            errorPageRenderer.renderError(Response.Status.BAD_REQUEST,
                    notEnabledError.asMessage(), null, res);
            return;
        }

        if (!idpConfManager.isLicenseValid()) {
            errorPageRenderer.renderError(Response.Status.UNAUTHORIZED, "Obredor SSO Plugin license is not valid. Please contact your administrator.",
                    requestedUrl, res);
            return;
        }

        final SsoPostProcessingResult processingResult = ssoLoginPostProcessor.processSsoLoginAttempt(idpConfiguration, evaluationResult, requestedUrl);

        // ANONYMOUS_BROWSING and SSO_LOGIN are the only exits that proceed. Every other exit
        // condition shows the processor's message as a 400 with the requested URL.
        switch (processingResult.getExitCondition()) {
            case ANONYMOUS_BROWSING:
                addSsoProtectedAnonymousBrowsingSession(idpConfiguration, req, res, evaluationResult.getSearchedUsername(), requestedUrl);
                break;
            case SSO_LOGIN:
                finishAtlassianLogin(oidcData, requestedUrl, evaluationResult, idpConfiguration, req, res);
                break;
            default:
                final List<String> errors = Arrays.asList(processingResult.getMessage());
                errorPageRenderer.renderErrors(Response.Status.BAD_REQUEST, errors, requestedUrl, res);
                break;
        }
    }

    /**
     * Redirects on success, may hand off to tryDoubleRedirect when the user lacks product access,
     * and otherwise collects the error messages shown at the end. When the evaluation resolved no
     * principal, nothing is added to errors and no page is rendered here.
     */
    private void finishAtlassianLogin(OidcData oidcData, String requestedUrl, FederatedIdentityResponseEvaluationResult evaluationResult,
                                      OidcIdpConfiguration idpConfiguration, HttpServletRequestFacade req, HttpServletResponseFacade res) throws IOException {
        PrincipalEntry principalEntry = evaluationResult.getResolvedPrincipalEntry();

        List<String> errors = new ArrayList<>();
        final String username = evaluationResult.getSearchedUsername();

        if (principalEntry != null && principalEntry.getPrincipal().isPresent()) {
            Principal principal = principalEntry.getPrincipal().get();

            Directory userDirectory = evaluationResult.getResolvedUserDirectory();
            // Only CROWD-type directories are contacted remotely before login. An
            // OperationFailedException stops the login with 401 and an audit entry; other
            // exceptions propagate out of the servlet.
            if (userDirectory != null && userDirectory.getType() == DirectoryType.CROWD) {
                try {
                    authenticateUserInCrowdSSO(principal, userDirectory);
                } catch (OperationFailedException e) {
                    errorPageRenderer.renderError(Response.Status.UNAUTHORIZED, "Failed to authenticate user in remote Crowd directory",
                            requestedUrl, res);
                    auditLogFacade.loginFailed(principal.getName(), "OIDC", "Failed to authenticate user in remote Crowd directory.");
                    return;
                }
            }

            // Only a FOUND user can be logged in; other states can still reach the permission and
            // INACTIVE messages below.
            final boolean isPrincipalFound = principalEntry.getUserState() == PrincipalEntry.UserState.FOUND;

            // Notify the host application that a known user has authenticated
            if (isPrincipalFound) {
                hostApp.publishUserAuthenticatedEvent(principalEntry.getPrincipal().get(), req, res);
            }

            // canLogin true with a user that is not FOUND matches neither branch, so no login
            // happens and only the INACTIVE check can add an error.
            boolean canLogin = hostApp.canLogin(principal, req);
            if (canLogin && isPrincipalFound) {
                // The username is read from the session and removed in the same call, so the
                // cookie gets whatever username was stored there when the login began.
                CookieUtil.setPreviouslyUsedIdpAndUsernameCookie(idpConfiguration.getId(), SessionUtil.getAndRemoveUsernameFromSession(req), req, res);

                HttpSessionFacade session = req.getSessionKsso();
                // The ID token, username and IdP id stored here are read from the session later; a
                // missing ID token is logged but does not stop the login.
                if (session != null) {
                    oidcData.get("id_token")
                            .peek(idToken -> session.setAttribute("ksso.oidc.idtoken", idToken))
                            .onEmpty(() -> log.warn("Unable to extract ID Token from oidc data for session attribute"));

                    session.setAttribute("ksso.idp.session.user", username);
                    session.setAttribute("ksso.idp.id.session.key", idpConfiguration.getId());
                }

                // The single-logout cookie needs the ID token, so it is saved only when single
                // logout is enabled and the token is present.
                if (idpConfiguration.isSingleLogoutEnabled() && oidcData.get("id_token").isDefined()) {
                    ServiceProviderFactory.saveSingleLogoutCookie(req, res, idpConfManager, this.applicationProperties, idpConfiguration.getId(), oidcData.get("id_token").get());
                }

                boolean isForceAuthInitiated = WebSudoServlet.isForceAuthInitiated(req); // Check before it is destroyed.
                hostApp.authenticateWithProduct(req, res, principal);
                // The forced-auth marker is written back after product authentication, using the
                // IdP id and the flag read before the session could be replaced.
                WebSudoServlet.setForcedAuthSessionId(req, idpConfiguration.getId(), isForceAuthInitiated);

                // A remember-me cookie is set only when that option is enabled in the
                // configuration.
                if (kerbConfManager.isRemembermeCookieEnabled()) {
                    hostApp.setRememberMeCookie(req, res, principal.getName());
                }

                // Success is audited after the redirect has been sent, using the principal name
                // and the IdP's name and id.
                safeRedirect.sendRedirect(prepareTargetUrl(requestedUrl, req.getContextPath()), req, res, hostApp);
                auditLogFacade.loginSuccess(principal.getName(), "OIDC with IdP: " + idpConfiguration.getName() +
                        ", id: " + idpConfiguration.getId());
                return;
            } else if (!canLogin) {
                // When the user lacks product access, a double redirect is tried first; if it
                // sends a redirect, no error page is rendered.
                if (tryDoubleRedirect(prepareTargetUrl(requestedUrl, req.getContextPath()), idpConfiguration, req, res,
                        principalEntry, principal, hostApp, idpConfManager, safeRedirect))
                    return;

                errors.add(String.format("Account does not have permission to use %s", applicationProperties.getDisplayName()));
                auditLogFacade.loginFailed(principal.getName(), "OIDC", String.format("Account does not have permission to use %s", applicationProperties.getDisplayName()));
            }

            // An INACTIVE user adds a separate message, so a user without access who is also
            // inactive sees both messages and gets two audit entries.
            if (principalEntry.getUserState() == PrincipalEntry.UserState.INACTIVE) {
                errors.add(String.format("User %s is not active", principal.getName()));
                auditLogFacade.loginFailed(principal.getName(), "OIDC", "User is not active.");
            }
        }

        // The error page is rendered with 401 and the requested URL only when at least one message
        // was collected.
        if (!errors.isEmpty()) {
            errorPageRenderer.renderErrors(Response.Status.UNAUTHORIZED, errors, requestedUrl, res);
        }
    }


    /**
     * Sending the user back to the callback would find no pending state and fail, so such targets
     * and blank targets become the context root. Example: with context path "/ctx", a target
     * "/ctx/plugins/servlet/<basepart>/callback?x=1" or "" becomes "/ctx/", and "/ctx/browse" is
     * kept.
     */
    private static String prepareTargetUrl(String targetUrl, String contextPath) {
        if (StringUtils.isBlank(targetUrl) ||
                StringUtils.startsWith(targetUrl, contextPath + "/plugins/servlet/" + PluginKey.getPluginKeyBasepart() + "/callback")) {
            targetUrl = contextPath + "/";
        }

        return targetUrl;
    }

    /**
     * Applies only to FOUND users who are in the host's default license group and whom
     * idpConfManager says should be double-redirected. The user is marked through
     * setDoubleRedirectedUser before the browser is sent to the IdP's login path, with the target
     * URL-encoded as a single parameter. Returns true only when a redirect was sent.
     */
    public static boolean tryDoubleRedirect(String requestedUrl, IdpConfiguration idpConfiguration, HttpServletRequestFacade req, HttpServletResponseFacade res,
                                            PrincipalEntry principalEntry, Principal principal, HostApp hostApp, IdpConfManager idpConfManager, SafeRedirect safeRedirect) throws IOException {
        if (PrincipalEntry.UserState.FOUND.equals(principalEntry.getUserState()) &&
                hostApp.isUserInGroup(principal.getName(), hostApp.getDefaultLicenseGroup())) {

            if (idpConfManager.shouldUserBeDoubleRedirected(principal.getName())) {
                idpConfManager.setDoubleRedirectedUser(principal.getName());

                safeRedirect.sendRedirect(req.getContextPath() + "/plugins/servlet/no.obredor.saml/sp/" + idpConfiguration.getId() + "/login?target=" + HttpUrlUtils.urlEncode(requestedUrl),
                        req, res, hostApp);
                return true;
            }
        }
        return false;
    }

    private boolean isIssuerParameterValid(OidcIdpConfiguration idpConfiguration, String issuer, String issuerFromCache) {
        if (idpConfiguration.getIssuerAllowList().length != 0) {
            return Arrays.asList(idpConfiguration.getIssuerAllowList()).contains(issuer);
        }

        return StringUtils.isNotBlank(issuerFromCache) && StringUtils.equals(issuer, issuerFromCache);
    }

    /**
     * The username may be null; log and audit entries then use "[anonymous]" instead.
     */
    private void addSsoProtectedAnonymousBrowsingSession(OidcIdpConfiguration idpConfiguration, HttpServletRequestFacade req,
                                                         HttpServletResponseFacade resp, String username, String targetUrl) throws IOException {
        hostApp.addSsoProtectedAnonymousBrowsingSession(username, idpConfiguration, req, resp, targetUrl);
        log.debug("Added SSO-Verified Anonymous Access session after verified OIDC login for: " + Option.of(username).getOrElse("[anonymous]"));
        auditLogFacade.loginSuccess(Option.of(username).getOrElse("[anonymous]"),
                "SSO-Verified Anonymous Access OIDC with IdP: " + idpConfiguration.getName() +
                        ", id: " + idpConfiguration.getId());
    }

    /**
     * Runs only for directories that carry an application.name attribute, that no local connector
     * is registered under, and whose group sync after authentication is ALWAYS. It opens a remote
     * SSO session for the user without a password, which makes the remote side supply group
     * memberships, then invalidates that token at once so the remote session does not outlive this
     * call.
     */
    private void authenticateUserInCrowdSSO(Principal principal, Directory userDirectory) throws OperationFailedException {
        final String appName = userDirectory.getAttributes().get("application.name");
        if (appName != null) {
            if (connectorConfManager.getDirectory(appName) == null) {  // Exclude local connectors
                try {
                    final SynchronisableDirectoryProperties.SyncGroupMembershipsAfterAuth groupSyncMode =SynchronisableDirectoryProperties.SyncGroupMembershipsAfterAuth.forDirectory(userDirectory);
                    if (groupSyncMode == SynchronisableDirectoryProperties.SyncGroupMembershipsAfterAuth.ALWAYS) { // This will pull group memberships from crowd at login
                        DbCachingRemoteDirectoryInstanceLoader instanceLoader = ComponentLocator.getComponent(DbCachingRemoteDirectoryInstanceLoader.class);
                        DbCachingRemoteDirectory directory = (DbCachingRemoteDirectory) instanceLoader.getDirectory(userDirectory);
                        RemoteCrowdDirectory crowdDirectory = (RemoteCrowdDirectory) hostApp.getAuthorativeDirectory(directory);

                        // The remote client calls run inside the Crowd class-loader scope;
                        // try-with-resources closes the scope even when a call throws.
                        try (CrowdClassLoaderUtil.Scope scope = CrowdClassLoaderUtil.withCrowdClassLoader()) {
                            final String token = crowdDirectory.getCrowdClient().authenticateSSOUserWithoutValidatingPassword(new UserAuthenticationContext(principal.getName(), null, new ValidationFactor[0], null));
                            crowdDirectory.getCrowdClient().invalidateSSOToken(token);
                        } catch (OperationFailedException e) {
                            // A failed remote call is only logged at debug level, so the local
                            // login still continues.
                            log.debug("REST-call failed. Likely because of a remote jira");
                        } catch (ApplicationPermissionException | InvalidAuthenticationException e) {
                            log.error("Error authenticating user remotely", e);
                        } catch (ApplicationAccessDeniedException e) {
                            // Access-denied and inactive-account failures are wrapped in
                            // RuntimeException and propagate out of the request instead of
                            // producing the 401 page.
                            throw new RuntimeException(e);
                        } catch (InactiveAccountException e) {
                            throw new RuntimeException(e);
                        }
                    }
                } catch (NoClassDefFoundError e) {
                    // Older host APIs lack these classes; the missing-class error is caught so the
                    // login proceeds and group memberships wait for the next scheduled sync.
                    log.debug("Unable to perform user sync on login since Crowd API is too old and not compatible with triggering this. " +
                            "Sync will happen on next scheduled synchronisation");
                }
            }
        }
    }

}
