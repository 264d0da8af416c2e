/*
 * Base servlet for admin pages of the plugin. serviceKsso redirects anonymous users to login and
 * answers 401 to users who are not system admins. It gives each session a random CSRF token and
 * passes the request to the superclass only after the CSRF check or a multipart request clears and
 * web sudo allows it. Before passing it on, it may run the config upgrade and track changes of the
 * host base URL. newModel fills the template model with plugin keys, license data, upgrade flags,
 * IdP and SAML state, and menu selections taken from the request URI. Subclasses that accept
 * uploads override expectsMultipart and read the body through getMultipartRequest, which applies
 * the CSRF check to the parsed request.
 */
package org.obredor.atlaskerb;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.websudo.WebSudoManager;
import com.atlassian.sal.api.websudo.WebSudoSessionException;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.obtetro.runtimetrust.Fingerprint;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;
import com.obtetro.servlet.http.MultipartHttpRequest;

import io.vavr.collection.List;
import io.vavr.control.Try;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.obredor.atlaskerb.connector.ConnectorConfManager;
import org.obredor.atlaskerb.connector.ConnectorType;
import org.obredor.atlaskerb.connector.admin.CrowdDirectoryFinder;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.oidc.OidcLibWrapper;
import org.obredor.atlaskerb.kerberos.servlet.ConfigureIpRestrictionsAction;
import org.obredor.atlaskerb.saml.CertTool;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.scim.ScimConfManager;
import org.obredor.atlaskerb.upgrade.KssoUpgradeManager;
import org.obredor.atlaskerb.upgrade.notes.UpgradeNotes;
import org.obredor.atlaskerb.userlookup.UserLookupService;
import org.obredor.atlaskerb.utils.HttpUrlUtils;
import org.obredor.atlaskerb.utils.Version;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class RequireAdminServlet extends RequireLoggedInUserServlet {

	private final static Logger log = LoggerFactory.getLogger(RequireAdminServlet.class);
	public final UserManager userManager;
	public final TemplateRenderer templateRenderer;
	public final WebSudoManager webSudoManager;
	public final PluginLicenseManager pluginLicenseManager;
	public final HostApp hostApp;
	public final UserLookupService userLookupService;
	public final ApplicationProperties applicationProperties;
	public final PluginAccessor pluginAccessor;
	public final KerbConfManager kerbConfManager;
	public final ScimConfManager scimConfManager;
	public final IdpConfManager idpConfManager;
	public final ConnectorConfManager connectorConfManager;
	public final OidcLibWrapper oidcLibWrapper;
	public final KssoUpgradeManager kssoUpgradeManager;

	/**
	 * Source of the per-session CSRF token bytes in ensureCsrfTokenInSession; one instance is
	 * shared by all requests to this servlet.
	 */
	private final SecureRandom random = new SecureRandom();

	/**
	 * Copies every collaborator from the bucket; the OIDC wrapper is fetched from its factory
	 * once, at construction.
	 */
	public RequireAdminServlet(RequireAdminServletDependencyBucket bucket) {
		super(bucket.getUserManager(), bucket.getLoginUriProvider());
		this.userManager = bucket.getUserManager();
		this.templateRenderer = bucket.getTemplateRenderer();
		this.webSudoManager = bucket.getWebSudoManager();
		this.pluginLicenseManager = bucket.getPluginLicenseManager();
		this.hostApp = bucket.getHostApp();
		this.userLookupService = bucket.getUserLookupService();
		this.kerbConfManager = bucket.getKerbConfManager();
		this.idpConfManager = bucket.getIdpConfManager();
		this.connectorConfManager = bucket.getConnectorConfManager();
		this.scimConfManager = bucket.getScimConfManager();
		this.oidcLibWrapper = bucket.getOidcLibWrapperFactory().getInstance();
		this.applicationProperties = bucket.getApplicationProperties();
		this.pluginAccessor = bucket.getPluginAccessor();
		this.kssoUpgradeManager = bucket.getKssoUpgradeManager();
	}

	/**
	 * Runs the upgrade only when one is needed, none has failed before and the page is not one of
	 * the excluded diagnostic pages. Otherwise, if no config version is saved yet, it stamps the
	 * current one. Any exception is logged and swallowed so the base URL check below still runs.
	 */
	protected void doPostKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
		try {
			if (kssoUpgradeManager.isKssoConfigUpgradeNeeded() && !kssoUpgradeManager.hasUpgradeFailures()
					&& isPageThatShouldUpdateConfigAutomatically(req)) {
				kssoUpgradeManager.doUpgrade();
			} else if (kerbConfManager.getSavedKssoConfigVersion().isEmpty()) {
				kerbConfManager.upgradeKssoVersionInConfig();
			}
		} catch (Exception e) {
			log.error("Encountered an error during upgrade.", e);
		}
		checkAndUpdateSavedBaseUrl(req);
	}

	/**
	 * Saves the request's base URL (with context path) if none is saved. If a non-blank saved
	 * value differs from the request, the new value is stored as a "changed" marker while the
	 * saved one is kept. For example, saved "hostA/ctx" and a request on "hostB/ctx" sets the
	 * marker to "hostB/ctx"; a later request on "hostA/ctx" removes the marker again.
	 */
	private void checkAndUpdateSavedBaseUrl(HttpServletRequestFacade req) {
		kerbConfManager.getSavedHostappBaseUrl()
				.peek(savedBaseUrl -> {
					final String requestBaseUrl = HttpUrlUtils.extractRequestBaseUrlWithContextPath(req);
					if (StringUtils.isNotBlank(savedBaseUrl) && !savedBaseUrl.equals(HttpUrlUtils.extractRequestBaseUrlWithContextPath(req))) {
						kerbConfManager.setHostappBaseUrlChanged(HttpUrlUtils.extractRequestBaseUrlWithContextPath(req));
					} else if (savedBaseUrl.equals(requestBaseUrl) && kerbConfManager.getHostappBaseUrlChanged().isDefined()) {
						kerbConfManager.removeHostappBaseUrlChanged();
					}
				})
				.onEmpty(() -> kerbConfManager.setSavedHostappBaseUrl(HttpUrlUtils.extractRequestBaseUrlWithContextPath(req)));
	}

	@Override
	protected void serviceKsso(HttpServletRequestFacade request, HttpServletResponseFacade response) throws IOException {
		// Keeps admin pages out of shared and browser caches.
		response.setHeader("Cache-Control", "private, max-age=0, no-cache");
		final UserKey remoteUserKey = userManager.getRemoteUserKey(request);
		try {
			if (remoteUserKey == null) {
				redirectToLogin(request, response);
				return;
			}
			if (!userManager.isSystemAdmin(remoteUserKey)) {
				response.setContentType("text/html");
				response.sendError(401, "Page requires system administrator access");
				return;
			}

			// Created before the check so a session that first arrives with a safe method already
			// holds a token for its later unsafe requests.
			ensureCsrfTokenInSession(request);

			try {
				// Multipart requests skip checkCsrf here because their token sits in the body; it
				// is checked after parsing in getMultipartRequest, whose CsrfException lands in
				// the catch below.
				if ((expectsMultipart() && isMultipartContent(request)) || checkCsrf(request)) {
					// Throws WebSudoSessionException when no valid web sudo session exists, which
					// the catch turns into the web sudo prompt.
					webSudoManager.willExecuteWebSudoRequest(request);
					// Config changes happen only on POST, or on GET for hosts that report
					// modification on GET as supported.
					if ((hostApp.isModificationOnGetSupported() && request.getMethod().equalsIgnoreCase("GET")) || request.getMethod().equalsIgnoreCase("POST")) {
						// This path also refuses to upgrade after a bad version upgrade, and never
						// on the excluded diagnostic pages.
						if (kssoUpgradeManager.isKssoConfigUpgradeNeeded() && !kssoUpgradeManager.hasUpgradeFailures() && !kssoUpgradeManager.hasBadVersionUpgrade()) {
							if (isPageThatShouldUpdateConfigAutomatically(request)) {
								kssoUpgradeManager.doUpgrade();
							}
						} else if (kerbConfManager.getSavedKssoConfigVersion().isEmpty()) {
							// The version is stamped only when no Kerberos folder exists.
							if (!kerbConfManager.hasKerberosFolder()) {
								kerbConfManager.upgradeKssoVersionInConfig();
							}
						}
					}
					// Base URL tracking is skipped when the display name is "BAMBOO", compared
					// case-insensitively.
					if (!"BAMBOO".equalsIgnoreCase(applicationProperties.getDisplayName())) {
						checkAndUpdateSavedBaseUrl(request);
					}
					super.serviceKsso(request, response);
					return;
				}
			} catch (WebSudoSessionException wes) {
				webSudoManager.enforceWebSudoProtection(request, response);
				return;
			} catch (CsrfException e) {
				// fall through for error 400
			} catch (Exception e) {
				// The message is HTML-escaped before it is placed in the error page.
				log.error("Error in RequireAdminServlet", e);
				response.setContentType("text/html");
				response.sendError(500, "Error in RequireAdminServlet: " + StringEscapeUtils.escapeHtml4(e.getMessage()));
				return;
			}
			// Reached when the CSRF/multipart condition is false or a CsrfException was caught.
			renderCsrfFailed(request, response);
		} catch (IOException e) {
			// Only IOExceptions from the error and redirect calls reach here; they are rethrown
			// unchecked.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns false for the seven pages listed, which are exact paths under the plugin root. A
	 * trailing slash or a sub-path, such as root + "/support/", does not match and so counts as a
	 * page that updates automatically.
	 */
	private boolean isPageThatShouldUpdateConfigAutomatically(HttpServletRequestFacade request) {
		var requestUri = HttpUrlUtils.getInternalPath(request);
		return !requestUri.equals(kerbConfManager.getPluginRootUri() + "/dark-features") &&
				!requestUri.equals(kerbConfManager.getPluginRootUri() + "/support") &&
				!requestUri.equals(kerbConfManager.getPluginRootUri() + "/debuginfo") &&
				!requestUri.equals(kerbConfManager.getPluginRootUri() + "/backup") &&
				!requestUri.equals(kerbConfManager.getPluginRootUri() + "/config-status") &&
				!requestUri.equals(kerbConfManager.getPluginRootUri() + "/dashboard") &&
				!requestUri.equals(kerbConfManager.getPluginRootUri() + "/create-backup");
	}

	/**
	 * Renders the template with the full admin model and status 400.
	 */
	private void renderCsrfFailed(HttpServletRequestFacade request, HttpServletResponseFacade response) throws IOException {
		response.setContentType("text/html");
		response.setStatus(400);
		templateRenderer.render("templates/atlaskerb/csrf-failed.vm", newModel(request), response.getWriter());
	}

	/**
	 * Thrown by getMultipartRequest and caught in serviceKsso, where it leads to the 400 page.
	 */
	private static class CsrfException extends SecurityException {
	}


	/**
	 * Safe methods pass without a token. For other methods the "krb_token" parameter must equal
	 * the session token, and, when the origin check is enabled, the request must also pass
	 * isSameOriginOrReferer.
	 */
	private boolean checkCsrf(HttpServletRequestFacade request) {
		var httpSession = request.getSessionKsso();
		if (isSafeHttpMethod(request)) {
			return true;
		}
		// Guarantees a session token exists. A token created here is new, so it cannot match any
		// submitted parameter.
		ensureCsrfTokenInSession(request);
		var token_param = request.getParameter("krb_token");
		var token = (String) httpSession.getAttribute("krb_csrf_token");
		// A missing parameter is null, which never equals the session token, so the check fails.
		var tokenIsValid = token != null && token.equals(token_param);
		if (kerbConfManager.isCsrfOriginCheckEnabled()) {
			return tokenIsValid && isSameOriginOrReferer(request);
		}
		return tokenIsValid;
	}

	/**
	 * Takes the authority of the absolute base URL and compares it with the authority of the
	 * Origin header, or of Referer when Origin is absent. A base of "host:8080/jira" expects
	 * authority "host:8080". Only a parsed header whose authority differs yields false; any
	 * exception on the way is logged as a warning, and the method then returns true.
	 */
	private boolean isSameOriginOrReferer(HttpServletRequestFacade request) {
		final var expectedOrigin = Try.of(() -> new URI(applicationProperties.getBaseUrl(UrlMode.ABSOLUTE)).getAuthority());

		// Compares the authority of the first present Origin/Referer header with the base URL's authority
		return Try.of(() -> List.of("Origin", "Referer")
						.map(request::getHeader)
						.filter(Objects::nonNull)
						.peek())
				.mapTry(requestOrigin -> new URI(requestOrigin).getAuthority().equals(expectedOrigin.get()))
				.onFailure(throwable ->
						log.warn("[KSSO CSRF] NOT OK | " +
								String.format("Origin: %s | Referer: %s | Expected: %s | Application Base URL: %s",
										request.getHeader("Origin"),
										request.getHeader("Referer"),
										expectedOrigin.getOrElse("Not able to parse."),
										applicationProperties.getBaseUrl(UrlMode.ABSOLUTE)
								)))
				.getOrElse(true);
	}

	/**
	 * Matching is case-sensitive, so a method sent as "get" is not treated as safe here.
	 */
	private boolean isSafeHttpMethod(HttpServletRequestFacade request) {
		return List.of("GET", "HEAD", "OPTIONS", "TRACE").contains(request.getMethod());
	}

	/**
	 * The token is the SHA-1 fingerprint of 32 random bytes. It is created once per session and
	 * then reused until the session ends.
	 */
	private void ensureCsrfTokenInSession(HttpServletRequestFacade request) {
		if (request.getSessionKsso().getAttribute("krb_csrf_token") == null) {
			final var tokenBytes = new byte[32];
			random.nextBytes(tokenBytes);

			final var token = Fingerprint.sha1Fingerprint(tokenBytes);
			request.getSessionKsso().setAttribute("krb_csrf_token", token);
		}
	}

	@Override
	protected Map<String, Object> newModel(HttpServletRequestFacade req) {
		Map<String, Object> model = super.newModel(req);

		String contextPath = req.getContextPath();
		model.put("contextPath", contextPath);
		model.put("pluginAdminPath", contextPath + "/plugins/servlet/" + PluginKey.getPluginKeyBasepart());
		model.put("pluginKey", PluginKey.getPluginKey());
		model.put("pluginKeyBasePart", PluginKey.getPluginKeyBasepart());
		model.put("defaultSSOProductKey", PluginKey.getDefaultSSOProductKey());
		model.put("pluginResource", PluginKey.getPluginKey() + ":entrypoint-atlaskerb");
		// Path part of the absolute base URL, such as "/jira"; empty when the URL cannot be
		// parsed.
		final var basePath = Try.of(() -> new URL(applicationProperties.getBaseUrl(UrlMode.ABSOLUTE)).getPath())
				.getOrElse("");
		model.put("basePath", basePath);
		// License keys are absent from the model when no license is installed.
		Option<PluginLicense> maybeLicense = pluginLicenseManager.getLicense();
		if (maybeLicense.isDefined()) {
			populateModelWithLicenseInfo(model, maybeLicense);
		}

		// Falls back to "UNKNOWN" only when pluginAccessor is null; vavr's map keeps a null result
		// as a defined value instead of turning it into empty.
		final var installedPluginVersion = io.vavr.control.Option.of(pluginAccessor)
				.map(pluginAccessor -> pluginAccessor.getPlugin(pluginLicenseManager.getPluginKey()))
				.map(Plugin::getPluginInformation)
				.map(PluginInformation::getVersion)
				.getOrElse("UNKNOWN");
		model.put("installedPluginVersion", installedPluginVersion);
		model.put("kssoVersionOver7", KerbConfManager.getRunningKssoVersion().isHigherThanOrEqualTo(Version.of("7.0.0")));
		model.put("shouldUseLegacyLoginExperience", hostApp.shouldUseLegacyLoginExperience());

		final var requestURI = req.getRequestURI();
		// URIs containing "/saml/" get the SAML menu and a ConnectorTool; all others get the
		// Kerberos menu, host capabilities and IP restriction data.
		if (requestURI.contains("/saml/")) {
			model.put("topMenu", "SAML");
			model.put("connectorTool", new ConnectorTool(connectorConfManager));
		} else {
			model.put("topMenu", "Kerberos");
			model.put("supportsRemoveAllRememberMeTokens", hostApp.supportsRemoveAllRememberMeTokens());
			model.put("hasRestApi", hostApp.hasRestApi());
			model.put("hasWritableCrowd", userLookupService.hasWritableCrowdDirectory());
			model.put("kerberosEnabled", kerbConfManager.isKerberosEnabled());
			model.put("preemptivePaths", hostApp.getRequireLoginPathMappings());

			IpRestrictionConfig restrictionCfg = kerbConfManager.getIpRestrictionConfig();
			ConfigureIpRestrictionsAction.populateModel(model, restrictionCfg);
		}

		model.put("displayName", applicationProperties.getDisplayName());
		model.put("displaySingleLogout", true);
		model.put("applicationProperties", kerbConfManager.getApplicationProperties());
		model.put("platformId", kerbConfManager.getApplicationProperties().getPlatformId());

		model.put("isKerberosConfigured", kerbConfManager.isKeytabConfigured());
		model.put("isApiTokensEnabled", kerbConfManager.isApiTokensEnabled());
		model.put("isIdpConfigured", !idpConfManager.getIdentityProviders().isEmpty());
		model.put("hasIdpDrafts", !idpConfManager.getDrafts().isEmpty());
		model.put("hasKssoUpgradeErrors", kssoUpgradeManager.hasUpgradeFailures());
		// Each flag is true when a recorded upgrade failure comes from one of the legacy
		// configuration keys of that feature.
		model.put("hasApiTokenUpgradeErrors", kssoUpgradeManager.getUpgradeFailures().exists(upgradeConfigResult -> upgradeConfigResult.getOldConfigurationKey() == KerbConfManager.KEYS.LEGACY_API_TOKEN_IP_BLOCKEDLIST || upgradeConfigResult.getOldConfigurationKey() == KerbConfManager.KEYS.LEGACY_API_TOKEN_IP_UNBLOCKEDLIST));
		model.put("hasIpRestrictUpgradeErrors", kssoUpgradeManager.getUpgradeFailures().exists(upgradeConfigResult -> upgradeConfigResult.getOldConfigurationKey() == KerbConfManager.KEYS.LEGACY_GLOBAL_IP_BLOCKEDLIST || upgradeConfigResult.getOldConfigurationKey() == KerbConfManager.KEYS.LEGACY_GLOBAL_IP_UNBLOCKEDLIST || upgradeConfigResult.getOldConfigurationKey() == KerbConfManager.KEYS.LEGACY_REST_IP_BLOCKEDLIST || upgradeConfigResult.getOldConfigurationKey() == KerbConfManager.KEYS.LEGACY_REST_IP_UNBLOCKEDLIST));
		model.put("hasHeaderAuthUpgradeErrors", kssoUpgradeManager.getUpgradeFailures().exists(upgradeConfigResult -> upgradeConfigResult.getOldConfigurationKey() == KerbConfManager.KEYS.LEGACY_HEADER_USERNAME_IP_UNBLOCKEDLIST));

		model.put("kssoConfigUpdateNeeded", kssoUpgradeManager.isKssoConfigUpgradeNeeded());
		model.put("hasBadVersionUpgrade", kssoUpgradeManager.hasBadVersionUpgrade());
		// Number of required upgrade notes not yet verified; 0, with a warning, if assessing them
		// throws.
		model.put("unverifiedUpgradeNotes", Try.of(() -> (UpgradeNotes.update(kerbConfManager, UpgradeNotes.Instance.of(kerbConfManager, idpConfManager, applicationProperties, hostApp), KerbConfManager.getRunningKssoVersion()).unverifiedRequired().size()))
				.onFailure(t -> log.warn("Could not assess the upgrade notes", t)).getOrElse(0));

		model.put("isCloudConnectorsConfigured", !connectorConfManager.getDirectories().isEmpty() || !scimConfManager.getTenantConfigs().isEmpty());
		model.put("crowdDirectoryFinder", new CrowdDirectoryFinder(hostApp));
		model.put("isScimEnabled", scimConfManager.isScimEnabled());

		// Last path segment of the request URI; "/x/saml/idps" gives "idps", while a trailing
		// slash gives "" and no menuItem is set.
		var page = requestURI.substring(requestURI.lastIndexOf("/") + 1);
		if (!page.isEmpty()) {
			model.put("menuItem", page);
		}
		model.put("backUrl", validateURLInput(req.getParameter("backUrl")));
		model.put("backLinkDescription", req.getParameter("backLinkDescription"));
		model.put("isJsdInstalled", this.kerbConfManager.isJsmInstalled());

		model.put("hasMultipleIdentityProviders", idpConfManager.hasMultipleIdentityProviders());
		// The signing certificate is inspected only when SAML providers are enabled and federated
		// SSO is on; if parsing fails, both certificate keys are left unset.
		boolean isSamlEnabled = idpConfManager.hasEnabledSamlProviders() && idpConfManager.isFederatedSsoEnabled();
		if (isSamlEnabled) {
			try {
				X509Certificate activeCert = idpConfManager.parseCert(idpConfManager.getSigningCert());
				model.put("isValidCertificate", CertTool.isValidCertificate(activeCert, 0));
				model.put("isExpiringSoonCertificate", CertTool.isExpiringSoon(activeCert));
			} catch (Exception e) {
				log.debug("Failed to obtain certificates for checking expiry: ", e);
			}
		}
		model.put("isSamlEnabled", isSamlEnabled);
		model.put("warnSamlKeyExpires", idpConfManager.isWarnSamlKeyExpires());
		model.put("samlEnabled", idpConfManager.isFederatedSsoEnabled());

		return model;
	}

	private String validateURLInput(String backUrl) {
		if (backUrl != null) {
			try {
				URI uri = new URI(backUrl);
				return uri.getRawQuery() != null ? uri.getRawPath() + "?" + uri.getRawQuery() : uri.getRawPath();
			} catch (URISyntaxException e) {
				log.error("Not valid backlink url", e);
			}
		}
		return null;
	}

	/**
	 * Expects a defined Option; newModel calls it only after checking isDefined. licenseErrorName
	 * is set only when the license reports an error.
	 */
	private void populateModelWithLicenseInfo(Map<String, Object> model, Option<PluginLicense> maybeLicense) {
		PluginLicense license = maybeLicense.get();

		model.put("licenseExists", true);
		model.put("licenseIsValid", license.isValid());
		if (license.getError().isDefined()) {
			model.put("licenseErrorName", license.getError().get().name());
		}
		model.put("licenseType", license.getLicenseType().name());
		model.put("licenseMaximumUsers", license.getMaximumNumberOfUsers());
	}

	/**
	 * Put into the model for SAML pages so templates can ask whether a connector exists for an
	 * identity provider kind.
	 */
	public static class ConnectorTool {
		private final ConnectorConfManager connectorConfManager;

		ConnectorTool(ConnectorConfManager connectorConfManager) {
			this.connectorConfManager = connectorConfManager;
		}

		/**
		 * True as soon as any configured connector type maps to the given kind; false when none
		 * are configured.
		 */
		public boolean hasConnectorForKind(IdpConfiguration.Kind kind) {
			for (ConnectorType connectorType : connectorConfManager.getConnectorTypes().values()) {
				if (connectorType.getIdentityProviderKind() == kind) {
					return true;
				}
			}
			return false;
		}
	}

	protected TemplateRenderer getTemplateRenderer() {
		return templateRenderer;
	}

	/**
	 * Subclasses override this to return true when they read uploads through getMultipartRequest.
	 */
	protected boolean expectsMultipart() {
		return false;
	}

	/**
	 * True only for POST with a content type starting with "multipart/", in any case; a null
	 * content type gives false.
	 */
	private static boolean isMultipartContent(final HttpServletRequestFacade request) {
		return "POST".equalsIgnoreCase(request.getMethod())
				&& StringUtils.startsWithIgnoreCase(request.getContentType(), "multipart/");
	}

	/**
	 * Parses the body through the host app, limited to maxSize, then runs the CSRF check on the
	 * parsed request. A failure raises CsrfException, which serviceKsso turns into the 400 page.
	 */
	protected MultipartHttpRequest getMultipartRequest(HttpServletRequestFacade request, long maxSize)
			throws IOException {
		if (!expectsMultipart()) {
			throw new IllegalArgumentException("Servlet has not declared that it expects multipart/form-data");
		}
		MultipartHttpRequest multipartRequest = hostApp.getMultipartRequest(request, maxSize);
		if (!checkCsrf(multipartRequest)) {
			throw new CsrfException();
		}
		return multipartRequest;
	}

	/**
	 * Trimmed, non-blank value or empty; "  " and a missing parameter both give empty.
	 */
	protected io.vavr.control.Option<String> getSafeParameter(String parameter, HttpServletRequestFacade request) {
		return io.vavr.control.Option.of(request.getParameter(parameter)).map(StringUtils::trim).filter(StringUtils::isNotBlank);
	}
}
