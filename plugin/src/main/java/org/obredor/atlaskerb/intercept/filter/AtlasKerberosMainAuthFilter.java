/*
 * Decides whether an incoming web request needs single sign-on handling, runs a fixed, ordered
 * list of intercepts over it, and acts on the exit condition that comes back. doFilterKsso marks
 * each request with a request attribute so it is handled once, though forwarded requests are
 * handled again. It checks the configured product names and may add login-related page resources.
 * Requests that isRequestMapped rejects go straight down the chain. Mapped ones go to
 * RequestInterceptor, and the result is turned into a finished login, a written failure, a
 * redirect, a dispatch to the login page or a 401. initKssoFilter fills the products array that
 * isProductMatch reads on every request.
 */
package org.obredor.atlaskerb.intercept.filter;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.web.context.HttpContext;
import com.obtetro.servlet.FilterChainFacade;
import com.obtetro.servlet.FilterConfigFacade;
import com.obtetro.servlet.FilterFacade;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import io.vavr.control.Option;

import jakarta.inject.Inject;

import java.io.IOException;
import java.security.Principal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.PluginKey;
import org.obredor.atlaskerb.RemembermeUtils;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.cache.LastUserAgentsCache;
import org.obredor.atlaskerb.diagnostics.AuditLogFacade;
import org.obredor.atlaskerb.diagnostics.FailureListener;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.intercept.model.AuthMethod;
import org.obredor.atlaskerb.intercept.model.Intercept;
import org.obredor.atlaskerb.intercept.model.InterceptExitCondition;
import org.obredor.atlaskerb.intercept.model.InterceptResult;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.saml.SsoScriptLoginHookUrlReadingCondition;
import org.obredor.atlaskerb.security.SanitizedLogStatement;
import org.obredor.atlaskerb.userlookup.UserLookupService;
import org.obredor.atlaskerb.utils.ContextAware;
import org.obredor.atlaskerb.utils.ErrorUtils;
import org.obredor.atlaskerb.utils.HttpUrlUtils;
import org.obredor.atlaskerb.utils.KssoStringUtils;
import org.obredor.atlaskerb.utils.ListParseUtils;
import org.obredor.atlaskerb.utils.TraditionalLoginUtils;
import org.obredor.atlaskerb.utils.UserManagerUtils;
import org.obredor.atlaskerb.wrapper.webresource.WebResourceManagerWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Filter class, built by injection with its collaborators taken mostly from the dependency bucket;
 * it keeps no per-request state in fields.
 */
@UnrestrictedAccess
public class AtlasKerberosMainAuthFilter extends FilterFacade {

    public static final String LOCKOUT_TIMESTAMP = "lockout_timestamp";

    private static final Logger log = LoggerFactory.getLogger(AtlasKerberosMainAuthFilter.class);

    /**
     * Request attribute key used as a marker; its presence means this filter has already processed
     * the request once in the current dispatch.
     */
    private static final String ALREADY_MATCHED_ATTR = AtlasKerberosMainAuthFilter.class.getName() + "_alreadyMatched";
	public static final String USERNAME_ANONYMOUS_USER = "usernameAnonymousUser";
	
	private final KerbConfManager kerbConfManager;
	private final AuditLogFacade auditLogFacade;
	private final IdpConfManager idpConfManager;
	private final HostApp hostApp;
	private final SsoScriptLoginHookUrlReadingCondition loginScriptCondition;
	private final UserLookupService userLookupService;
	private final WebResourceManagerWrapper webResourceManager;
	/**
	 * Trimmed, lowercased product names from the "products" init parameter; set only when
	 * initKssoFilter finds that parameter.
	 */
	private String[] products;

	private final RequestInterceptor requestInterceptor;
	private final LastUserAgentsCache lastUserAgentsCache;


	/**
	 * The RequestInterceptor is created here rather than injected, and it gets the same failure
	 * listener, audit log, bucket and script condition as this filter.
	 */
	@Inject
	public AtlasKerberosMainAuthFilter(@ComponentImport HttpContext httpContext,
									   WebResourceManagerWrapper webResourceManager,
									   FailureListener failureListener,
									   AuditLogFacade auditLogFacade,
									   RequireAdminServletDependencyBucket bucket,
									   SsoScriptLoginHookUrlReadingCondition ssoScriptLoginHookUrlReadingCondition,
									   LastUserAgentsCache lastUserAgentsCache) {

		this.kerbConfManager = bucket.getKerbConfManager();
		this.auditLogFacade = auditLogFacade;
		this.userLookupService = bucket.getUserLookupService();
		this.webResourceManager = webResourceManager;
		this.hostApp = bucket.getHostApp();
		this.idpConfManager = bucket.getIdpConfManager();
		this.loginScriptCondition = ssoScriptLoginHookUrlReadingCondition;
		this.requestInterceptor = new RequestInterceptor(httpContext, failureListener, auditLogFacade, bucket, ssoScriptLoginHookUrlReadingCondition);
		this.lastUserAgentsCache = lastUserAgentsCache;
	}

	@Override
	public void initKssoFilter(FilterConfigFacade filterConfig) {
		// Splits the comma list and normalises each entry in place, so " Jira, Confluence" becomes
		// ["jira", "confluence"]; without the parameter the array is left untouched.
		String productsParam = filterConfig.getInitParameter("products");
		if (productsParam != null) {
			products = productsParam.split(",");
			for (int i = 0; i < products.length; i++) {
				products[i] = products[i].trim().toLowerCase();
			}
		}
	}

	public void doFilterKsso(HttpServletRequestFacade request, HttpServletResponseFacade response, FilterChainFacade chain)
			throws IOException {

		HttpServletRequestFacade req = HttpServletRequestFacade.of(request);
		HttpServletResponseFacade res = HttpServletResponseFacade.of(response);

		boolean alreadyMatched = req.getAttribute(ALREADY_MATCHED_ATTR) != null;
		String requestURI = req.getRequestURI();

		boolean isLoginPage = hostApp.isPageWithLoginForm(req);

		// Runs before the match check, so a nokerberosSession or kerberosSession query flag
		// updates the session even for requests that are then passed straight down the chain.
		toggleKerberosSessionFromQueryString(req);

		// Forwarded requests are processed again even when already marked, because the forward
		// carries a new target URI, such as a login page, that may need its own handling.
		if ((!alreadyMatched || isForwarded(req)) && isProductMatch()) {
			String userAgent = req.getHeader("User-Agent");

			if (kerbConfManager.isCollectUserAgentsEnabled()) {
				lastUserAgentsCache.put(userAgent);
			}
			logRequestDetails(req, userAgent);
			// The marker is set before any further processing, so a later pass of the same
			// non-forwarded request skips everything and just continues the chain.
			req.setAttribute(ALREADY_MATCHED_ATTR, Boolean.TRUE);

			// The forceUIForTest query flag bypasses the login-disabling resources so the normal
			// login form still renders.
			if (isLoginPage && TraditionalLoginUtils.shouldTraditionalLoginBePreventedForThisPage(kerbConfManager, userLookupService, hostApp, req) && !isForceUIForTest(req)) {
				log.trace("Including disabling-login elements in page since traditional login is disabled for {}", requestURI);
				if (hostApp.shouldUseLegacyLoginExperience()) {
						webResourceManager.requireResource(PluginKey.getPluginKey() + ":entrypoint-disable-legacy-login");
				} else {
					webResourceManager.requireResource(PluginKey.getPluginKey() + ":entrypoint-disable-login");
				}
			}

			// The page resources above are already required at this point, so they still apply
			// when an unmapped request is passed through here.
			if (!isRequestMapped(req, res)) {
				log.trace("Request for {} is not mapped for further processing. Passing down filter chain", requestURI);
				chain.doFilterKsso(request, response);
				return;
			}

			// Federated login scripts are added only for mapped requests that the script condition
			// accepts.
			if (loginScriptCondition.shouldAddLoginScripts(req)) {
				addLoginScripts(req);
			}


			logAuthorizationHeaders(req);
			logSessionAttributes(req);
			logForwardedRequest(req);

			log.trace("AtlasKerberosMainAuthFilter processing requestUri {}, method {}", requestURI, req.getMethod());

			// This unmodifiable list is the full check sequence handed to RequestInterceptor: the
			// REST API token requirement and existing login come first, and passing down the chain
			// is last.
			List<Intercept> interceptOrder = Collections.unmodifiableList(Arrays.asList(Intercept.REQUIRE_API_TOKEN_FOR_REST_API_ACCESS,
					Intercept.ALREADY_LOGGED_IN,
					Intercept.LICENSE,
					Intercept.OAUTH_RESOURCE_SERVER,
					Intercept.ANONYMOUS_BROWSING,
					Intercept.USERNAME_FROM_HEADER,
					Intercept.API_TOKEN,
					Intercept.OTHER_AUTH_TOKEN,
					Intercept.HANDLE_TRADITIONAL_LOGIN,
					Intercept.KERBEROS,
					Intercept.FEDERATED_SSO,
					Intercept.REQUIRE_AUTHENTICATION_FOR_REST_API,
					Intercept.PASS_DOWN_FILTER_CHAIN));

			logInterceptOrder(requestURI, interceptOrder);

			InterceptResult interceptResult = requestInterceptor.intercept(req, res, interceptOrder);
			log.trace("Intercepted request on URI {} with result {}", requestURI, interceptResult);

			// Each exit condition needs its own response handling; every branch either writes the
			// response or continues the chain.
			switch (interceptResult.getType()) {
				case LOGIN_SUCCESS:
					finishLogin(req, res, chain, interceptResult);
					break;
				case LOGIN_FAILED:
					// A failed login is audited with "anonymous" when the result carries no
					// username, and then the result writes its own request and response changes; a
					// write failure is only logged.
					auditLogFacade.loginFailed(interceptResult.getMaybeUsername().getOrElse("anonymous"), interceptResult.getAuthMethod(), interceptResult.getMessage());
					interceptResult.writeRequestAndResponse(req, res)
							.onFailure(t -> log.warn(ErrorUtils.createErrorMessage("KSSO-2GRKFGW5YE", "Failed to write response: "), t));
					break;
				case PASS_DOWN_FILTER_CHAIN:
					// Failures are logged twice, at error level only when the config flag allows
					// it and always at debug, and then rethrown wrapped in a RuntimeException, so
					// the failure leaves the filter.
					interceptResult.doFilter(request, response, chain)
							.onFailure(t -> {
								if (kerbConfManager.isShouldLogErrorsPassingFilters()) {
									log.error(String.format("Could not pass down custom filter with result %s: %s", interceptResult.getType(),
											interceptResult.getMessage()), t);
								}
							})
							.onFailure(t -> log.debug("Failed to pass down filter chain for user " + interceptResult.getMaybeUsername()
									.getOrElse("anonymous") + " with result " +
									interceptResult.getType() + " " + interceptResult.getMessage(), t))
							.getOrElseThrow(t -> new RuntimeException(t));

					break;
				case SEND_REDIRECT:
					final Option<String> redirectTarget = interceptResult.getMaybeRedirectTarget();
					// A redirect result without a target is not treated as an error; the request
					// simply continues down the chain.
					if (redirectTarget.isDefined()) {
						res.sendRedirect(redirectTarget.get());
					} else {
						log.warn(ErrorUtils.createErrorMessage("KSSO-MKKZK2YMWF", "Redirect target not defined for result type: " +
								interceptResult.getType() + ". Passing down filter chain"));
						chain.doFilterKsso(request, response);
					}
					break;
				case DISPATCH_TO_LOGIN:

					// The result's response changes are written first, and then the request is
					// either refused with a 401 for REST or sent to the login flow.
					interceptResult.writeRequestAndResponse(req, res)
							.onFailure(t -> log.warn(ErrorUtils.createErrorMessage("KSSO-T2RJWACUNX", "Failed to write response."), t));
					if (loginScriptCondition.shouldBlockRestRequest(request)) {
						blockUnauthenticatedRestCalls(res);
					} else {
						dispatchToLogin(req, res, chain);

					}
					break;
				case BLOCK_REST_REQUEST:
					blockUnauthenticatedRestCalls(res);
					break;
				// Reached when no intercept concluded, despite PASS_DOWN_FILTER_CHAIN closing the
				// list; the request is passed on unchanged.
				case NEXT_INTERCEPT:
					log.warn("KSSO: Ended up in CONTINUE path after all processing in filter. No further processing at this point. Passing down filter chain...");
					chain.doFilterKsso(request, response);
					break;
				default:
					log.warn(ErrorUtils.createErrorMessage("KSSO-K1DFM4MUTP","Unexpected value after filter intercept. Passing down filter chain: ") + interceptResult.getType());
					chain.doFilterKsso(request, response);
			}
		} else {

			log.trace("Already matched request, !isForwarded and !isProductMatch. Passing filter down chain");
			chain.doFilterKsso(request, response);
		}
	}

	/**
	 * Sends a 401 with the JSON text as the error message; how the body is rendered is left to the
	 * container's error handling.
	 */
	private static void blockUnauthenticatedRestCalls(HttpServletResponseFacade res) throws IOException {
		res.sendError(401, "{ \"message\": \"Unauthenticated access denied.\" }");
	}

	/**
	 * Debug logs the caller's host, path, address, forwarding header and user agent; trace logs
	 * every header, with Authorization values cut down to their scheme, so "Basic abc" is logged
	 * as "Basic <REDACTED>".
	 */
	private static void logRequestDetails(HttpServletRequestFacade req, String userAgent) {
		log.debug("Host:" + req.getRemoteHost() + ", , Request URI: " + HttpUrlUtils.getInternalPath(req) + ", IP address: " + req.getRemoteAddr()
				+ ", X-forwarded-for: " + req.getHeader("x-forwarded-for") + ", User Agent: " + userAgent);

		StringBuilder headers = new StringBuilder();
		Enumeration<String> headerNames = req.getHeaderNames();
		while (headerNames.hasMoreElements()) {
			String headerName = headerNames.nextElement();
			String value;
			if ("Authorization".equalsIgnoreCase(headerName) && StringUtils.isNotBlank(req.getHeader(headerName))) {
				String authHeaderVal = req.getHeader(headerName);
				String[] schemeAndValue = authHeaderVal.split(" ");
				if (schemeAndValue.length > 0) {
					String scheme = schemeAndValue[0];
					value = scheme + " <REDACTED>";
				} else {
					value = "<REDACTED>";
				}
			} else {
				value = req.getHeader(headerName);
			}
			headers.append("[").append(headerName).append(": ").append(value).append("] ");
		}
		log.trace("All headers: " + headers);
	}

	/**
	 * Trace-logs the intercept names joined by a comma and a space.
	 */
	private void logInterceptOrder(String requestURI, List<Intercept> interceptOrder) {
		log.trace("Intercepting request on" + requestURI + ". Perform the following checks: " +
				ListParseUtils.listToSeparatedString(io.vavr.collection.List.ofAll(interceptOrder).map(Enum::toString), KssoStringUtils.StringLiteral.COMMA_AND_SPACE));
	}

	/**
	 * Completes a successful intercept result. Without a principal it audits a failure and
	 * continues the chain unauthenticated. Otherwise it branches on the auth method: Kerberos, API
	 * token or resource-server JWT, and header username each log the user in, while any other
	 * method just continues the chain.
	 */
	private void finishLogin(HttpServletRequestFacade req, HttpServletResponseFacade res, FilterChainFacade chain, InterceptResult result) throws IOException {

		if (result.getMaybePrincipal().isEmpty()) {
			auditLogFacade.loginFailed(result.getMaybeUsername().getOrElse("anonymous"), result.getAuthMethod(), result.getMessage());
			log.error("Unable to finish login. Principal is not set. Passing down filter chain");
			chain.doFilterKsso(req,res);
			return;
		}
		Principal principal = result.getMaybePrincipal().get();

		// finishLogin is called only from the LOGIN_SUCCESS case, so the else branch is defensive
		// and audits the result as a failure.
		if (result.getType() == InterceptExitCondition.LOGIN_SUCCESS) {
			log.debug("Successful login with {}", result.getAuthMethod());

			String username = principal.getName();
			if (result.getAuthMethod() == AuthMethod.KERBEROS) {
				finishSuccessfulKerberosLogin(req, res, principal, chain);
			} else if (result.getAuthMethod() == AuthMethod.API_TOKEN || result.getAuthMethod() == AuthMethod.RESOURCE_SERVER_JWT_AUTH) {
				auditLogFacade.loginSuccess(username, result.getAuthMethod());
				finishSuccessfulApiAuthLogin(req, res, chain, result, principal);
			} else if (result.getAuthMethod() == AuthMethod.USERNAME_FROM_HEADER) {
				auditLogFacade.loginSuccess(username, result.getAuthMethod());
				hostApp.publishUserAuthenticatedEvent(principal, req, res);
				// A header-supplied username gets the same product login and event as token
				// logins, but no failed-attempt handling.
				authenticateWithProduct(req, res, principal);
				result.doFilter(req, res, chain)
						.onFailure(t -> log.error("Could not pass down custom filter after successful login...", t))
						.getOrElseThrow(t -> new RuntimeException(t));
			} else {
				log.debug("Incorrect authmethod {}. Passing down filter chain...", result.getAuthMethod());
				chain.doFilterKsso(req, res);
			}
		} else {
			auditLogFacade.loginFailed(result.getMaybeUsername().getOrElse("anonymous"), result.getAuthMethod(), result.getMessage());
			log.warn("Ended up in successful login path with unidentified result {}...", result);
			log.debug("Passing down filter chain...");
			chain.doFilterKsso(req, res);
		}
	}

	/**
	 * Logs the user into the product and then stores the failed-attempt count carried by the
	 * result through the host app. Failures in either step are caught and only logged, so
	 * publishing the authenticated event and continuing the chain always happen.
	 */
	private void finishSuccessfulApiAuthLogin(HttpServletRequestFacade req, HttpServletResponseFacade res, FilterChainFacade chain, InterceptResult result, @NonNull Principal principal) {
		try {
			final Option<Integer> maybeFailedLoginAttempts = result.getMaybeFailedLoginAttempts();
			authenticateWithProduct(req, res, principal);
			maybeFailedLoginAttempts
					.toTry()
					.peek(failedLoginAttempts -> log.debug("Persisting failed login attempts for {}: {}",
							UserManagerUtils.nullsafeUsernameOrAnonymous(principal), failedLoginAttempts))
					.flatMapTry(failedLoginAttempts -> hostApp.setFailedLoginAttempts(principal, failedLoginAttempts))
					.onFailure(e -> log.warn("Failed to persist login attempts during {} authentication:", result.getAuthMethod().getAlias(), e));
		} catch (Exception e) {
			log.warn("Problems fetching and/or persisting login attempts during {} authentication", result.getAuthMethod(), e);
		}

		// The authenticated event is published even when the login or persistence step above
		// threw, and then the result continues the chain, rethrowing any failure unchecked.
		hostApp.publishUserAuthenticatedEvent(principal, req, res);
		result.doFilter(req, res, chain)
				.onFailure(t -> log.error("Could not pass down custom filter after successful login...", t))
				.getOrElseThrow(t -> new RuntimeException(t));
	}

	/**
	 * Chooses the legacy or the current SAML login entry point to match the host app's login
	 * experience.
	 */
	private void addLoginScripts(HttpServletRequestFacade req) {
		log.trace("Adding login scripts");
		if (hostApp.shouldUseLegacyLoginExperience()) {
			webResourceManager.requireResource(PluginKey.getPluginKey() + ":entrypoint-saml-legacy-login");
		} else {
			webResourceManager.requireResource(PluginKey.getPluginKey() + ":entrypoint-saml-login");
		}
	}

	/**
	 * Trace-logs the user name stored in the IdP session, falling back to the literal placeholder
	 * when the attribute is absent.
	 */
	private void logSessionAttributes(HttpServletRequestFacade req) {
		if (idpConfManager.isIdpSessionActive(req)) {
			log.trace("KSSO session active for user " + Option.of(req.getSession(false).getAttribute("ksso.idp.session.user")).map(String.class::cast).getOrElse("<anonoymous>"));
		}
	}

	/**
	 * The forward source URI is sanitized before logging because it comes from the request.
	 */
	private void logForwardedRequest(HttpServletRequestFacade req) {
		if (isForwarded(req)) {
			SanitizedLogStatement.of(req.getAttribute("jakarta.servlet.forward.request_uri"))
					.andThenLog(sanitizedAttribute -> log.trace("Initiating SSO on forwarded request from; {} to: {}", sanitizedAttribute, req.getRequestURI()));
		}
	}

	/**
	 * Logs only for REST paths with trace enabled, and only the scheme of each Authorization
	 * header, numbered from 0, so credentials never reach the log.
	 */
	private void logAuthorizationHeaders(HttpServletRequestFacade req) {
		if (hostApp.isRestApi(HttpUrlUtils.getInternalPath(req)) && log.isTraceEnabled()) {
			Enumeration<String> authorizationHeaders = req.getHeaders("Authorization");
			int i = 0;
			while (authorizationHeaders.hasMoreElements()) {
				log.trace("Authorization Headers:");
				String header = authorizationHeaders.nextElement();
				String scheme = header.split(" ")[0];
				log.trace("Header Authorization " + i + ": " + scheme);
				i++;
			}
		}
	}

	public static boolean isPreemptivePathExcluded(HttpServletRequestFacade req, final KerbConfManager kerbConfManager) {
		if (isForwarded(req)) {
			return false;
		}
		String r = req.getRequestURI().substring(req.getContextPath().length()).toLowerCase();
		if (req.getQueryString() != null) {
			r = r + "?" + req.getQueryString();
		}

		for (String excludedPath : kerbConfManager.getRequireLoginExcludedPaths()) {
			if (excludedPath != null && excludedPath.endsWith("*")) {
				excludedPath = excludedPath.substring(0, excludedPath.length() - 1);
			}
			if (StringUtils.startsWithIgnoreCase(r, excludedPath)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Tests the host app and config conditions in a fixed order and returns at the first that
	 * holds. Mapped means the request may need authentication work: force-login pages not
	 * excluded, login or logout pages when a provider forces re-login, REST Kerberos, API tokens,
	 * resource-server JWTs, Basic credentials or a username header.
	 */
	private boolean isRequestMapped(HttpServletRequestFacade req, HttpServletResponseFacade res) {

		String r = HttpUrlUtils.getInternalPath(req);

		if (hostApp.isRequestMapped(req, r)) {
			log.trace("isRequestMapped({}) => TRUE", r);
			return true;
		} else if (hostApp.isForceLoginRequestMapped(req) && kerbConfManager.isRequireLogin() &&
				!isPreemptivePathExcluded(req, kerbConfManager)) {
			log.trace("isRequireLogin({}) => true", r);
			return true;
		} else if (hostApp.isLoginRequest(req)) {
			log.trace("isLoginRequest({}) => true", r);
			return true;
		} else if (hostApp.shouldLoginManually(req, res) && idpConfManager.isAnyProviderForcingReLoginAfterLogout()) {
			log.trace("shouldLoginManually() && isAnyProviderForcingReLoginAfterLogout() ({}) => true", r);
			return true;
		} else if (hostApp.isLogoutPage(req) && idpConfManager.isAnyProviderForcingReLoginAfterLogout()) {
			log.trace("isLogoutPage() && isAnyProviderForcingReLoginAfterLogout() ({}) => true", r);
			return true;
		} else if (hostApp.isJsmLogoutPage(req) && idpConfManager.isAnyProviderForcingReLoginAfterLogoutForJsm()) {
			return true;
		} else if (hostApp.shouldTryKerberosForRest(req, r)) {
			log.trace("shouldTryKerberosForRest({}) => true", r);
			return true;
		} else if (hostApp.shouldTryApiTokenAuthentication(req)) {
			log.trace("shouldTryApiAuthentication({}) => true", r);
			return true;
		} else if (hostApp.shouldValidateJwtAsResourceServer(req)) {
			log.trace("shouldValidateJwtAsResourceServer({}) => true", r);
			return true;
		} else if (HttpUrlUtils.getUsernameFromBasicAuthHeader(req).isDefined()) {
			log.trace("getUsernameFromBasicAuthHeader({}) => true", r);
			return true;
		} else if (StringUtils.isNotEmpty(requestInterceptor.getUsernameFromHeader(req))) {
			log.trace("getUsernameFromHeader({}) => true", r);
			return true;
		}
		log.trace("isRequestMapped({}) => FALSE", r);
		return false;
	}

	/**
	 * Logs the user into the product, counts a success, and sets "Persistent-Auth: false" on the
	 * response. The host app's post-login action then takes over the response and the chain, so
	 * nothing here calls the chain.
	 */
	private void finishSuccessfulKerberosLogin(HttpServletRequestFacade req, HttpServletResponseFacade res, Principal principal, FilterChainFacade chain) throws IOException {
		authenticateWithProduct(req, res, principal);

		kerbConfManager.getStats().success();
		res.setHeader("Persistent-Auth", "false");
		log.trace("Kerberos ticket OK -> login success");

		hostApp.postSuccessfulLoginWithKerberosAction(principal, req, res, chain);
	}

	/**
	 * Matches the flag anywhere in the raw query string, so it also matches as part of a longer
	 * parameter name or value.
	 */
	private boolean isForceUIForTest(HttpServletRequestFacade req) {
		String qry = req.getQueryString();
		return qry!=null && qry.contains("forceUIForTest");
	}

	private boolean querystringHas(String queryStringPart, HttpServletRequestFacade req) {
		return StringUtils.contains(req.getQueryString(), queryStringPart);
	}

	/**
	 * Order matters: "nokerberosSession" contains "kerberosSession", so testing the negative flag
	 * first stops "?nokerberosSession" from clearing the session attribute.
	 */
	private void toggleKerberosSessionFromQueryString(HttpServletRequestFacade req) {
		if (querystringHas("nokerberosSession", req)) {
			req.getSessionKsso().setAttribute("nokerberosSession", Boolean.TRUE);
		} else if (querystringHas("kerberosSession", req)) {
			req.getSessionKsso().removeAttribute("nokerberosSession");
		}
	}

	/**
	 * The container sets this attribute only on a request reached through a RequestDispatcher
	 * forward.
	 */
	private static boolean isForwarded(HttpServletRequestFacade req) {
		return req.getAttribute("jakarta.servlet.forward.request_uri") != null;
	}

	/**
	 * True when the host app matches any configured product name; the names were lowercased at
	 * init.
	 */
	private boolean isProductMatch() {
		for (String product : products) {
			if (hostApp.isProductMatch(product)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Sends the user straight to the IdP only when all of these hold: federated SSO is on, the
	 * host app names an instant-redirect provider, there is no remember-me cookie, the user agent
	 * is not IdP-disabled, and the page is either a forced-login page with require-login and
	 * force-login set, or the main login page. Otherwise the host app's own login dispatch runs.
	 */
	private void dispatchToLogin(HttpServletRequestFacade req, HttpServletResponseFacade resp, FilterChainFacade chain)
			throws IOException {
		log.trace("is response committed {}", resp.isCommitted());
		IdpConfiguration autoRedirect = hostApp.getInstantRedirectProvider(req, resp, loginScriptCondition);
		if (idpConfManager.isFederatedSsoEnabled()
				&& autoRedirect != null
				&& !RemembermeUtils.userHasRememberMeCookie(req, kerbConfManager)
				&& ((hostApp.isForceLoginRequestMapped(req) && kerbConfManager.isRequireLogin() && kerbConfManager.isForceLogin()) || hostApp.isMainLoginPage(req))
				&& !kerbConfManager.isIdpDisabledUserAgent(req.getHeader("User-Agent"))) {
			performInstantRedirect(req, resp, autoRedirect);
		} else {
			hostApp.dispatchToLogin(req, resp, chain);
		}
	}

	/**
	 * Builds the return target: the host app's redirect target if any, else the current URI and
	 * query. On the main login page a default target of "/" is added, so with target parameter T,
	 * "?a=1" becomes "?a=1&T=/" and an empty query becomes "?T=/". An existing T is kept.
	 */
	protected final void performInstantRedirect(HttpServletRequestFacade req, HttpServletResponseFacade resp, IdpConfiguration idpConfiguration) throws IOException {

		String target = hostApp.getRedirectTarget(req);
		ContextAware pathHelper = ContextAware.of(req);
		resp.setContentType("text/html");
		String url;
		if (target != null) {
			url = target;
		} else {
			String qs = req.getQueryString() != null ? ("?" + req.getQueryString()) : "";

			if(this.hostApp.isMainLoginPage(req)) {
				if(StringUtils.isNotBlank(qs) && !StringUtils.contains(qs, hostApp.getTargetParameterName())) {
					qs = qs + "&" + hostApp.getTargetParameterName() + "=/";
				} else if (StringUtils.isBlank(qs)) {
					qs = "?" + hostApp.getTargetParameterName() + "=/";
				}
			}
			url = req.getRequestURI() + qs;
			log.trace("Instant redirect: Target value built from query string: " + url);
		}

		// Non-REST return URLs are also stored in the session under samlInstantLoginUrl.
		if (!StringUtils.contains(url, pathHelper.path("/rest/"))) {
			req.getSessionKsso().setAttribute("samlInstantLoginUrl", url);
		}
		// The return URL is URL-encoded into the target parameter of the provider's
		// service-provider login URL.
		url = idpConfManager.getServiceProviderLoginUrl(req, idpConfiguration.getId()) + "?target=" + HttpUrlUtils.urlEncode(url);
		log.trace("Instant redirect: Return value sent to IdP: " + url);
		// Hosted-domain providers get an hd parameter with the first of their known domains, added
		// only when at least one is configured.
		if (idpConfiguration.isHostedDomain() && idpConfiguration.getKnownDomains().iterator().hasNext()) {
			url = url + "&hd=" + idpConfiguration.getKnownDomains().iterator().next();
		}

		// Writes an HTML page that refreshes to the sign-on URL after one second; the URL is
		// HTML-escaped because it is placed inside an attribute.
		resp.getWriter().print("<html><head>" +
				"<link rel=\"icon\" href=\"data:image/x-icon;base64,AA==\" />" + // avoid unnecessary favicon.ico requests by browser
				"<meta http-equiv=\"refresh\" content=\"1;URL='" + StringEscapeUtils.escapeHtml4(url) + "'\" />" +
				"</head>" +
				"<p>Redirecting to sign-on..</p>" +
				"</html>");
	}

	/**
	 * The filter holds no resources of its own, so nothing is released.
	 */
	@Override
	public void destroy() {
	}

	private Principal authenticateWithProduct(HttpServletRequestFacade req, HttpServletResponseFacade res, Principal user) {
		return authenticateWithProduct(req, res, user, kerbConfManager, hostApp);
	}

	/**
	 * Sets the remember-me cookie first when that option is enabled, then hands off to the host
	 * app's login. The static form takes the config and host app as arguments so it can be called
	 * without a filter instance.
	 */
	public static Principal authenticateWithProduct(HttpServletRequestFacade req, HttpServletResponseFacade res, Principal user, final KerbConfManager kerbConfManager, final HostApp hostApp) {
		if (kerbConfManager.isRemembermeCookieEnabled()) {
			hostApp.setRememberMeCookie(req, res, user.getName());
		}

		return hostApp.authenticateWithProduct(req, res, user);
	}

}
