/*
 * Runs ahead of the host application's own login handling for the products named in the filter's
 * "products" init parameter, and decides whether each request may go on down the chain. Requests
 * for other products pass through untouched, and SCIM requests pass with a rewrapped auth header.
 * Otherwise, in order: HTTP Basic Auth is checked against the configured permission type, IP
 * filter and allowed groups or directories; password logins are checked against the
 * traditional-login rules; an LDAP password is captured for system admins; and account edits that
 * would change a cloud-directory user's name, email or username are refused. A blocking check ends
 * the request with its own error response.
 */
package org.obredor.atlaskerb.intercept.filter;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.obtetro.servlet.FilterChainFacade;
import com.obtetro.servlet.FilterConfigFacade;
import com.obtetro.servlet.FilterFacade;
import com.obtetro.servlet.http.CachedBodyHttpServletRequest;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;
import com.obtetro.servlet.http.WrappedScimAuthHeaderRequest;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.AvoidNameEmailChange;
import org.obredor.atlaskerb.IpRestrictionFilter;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.apitokens.ApiTokenService;
import org.obredor.atlaskerb.connector.ConnectorConfManager;
import org.obredor.atlaskerb.diagnostics.AuditLogFacade;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.intercept.model.AuthMethod;
import org.obredor.atlaskerb.scim.ScimConfManager;
import org.obredor.atlaskerb.userlookup.UserLookupService;
import org.obredor.atlaskerb.utils.AuthorizationUtil;
import org.obredor.atlaskerb.utils.CookieUtil;
import org.obredor.atlaskerb.utils.HttpUrlUtils;
import org.obredor.atlaskerb.utils.TraditionalLoginUtils;
import org.obredor.atlaskerb.utils.UserManagerUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@UnrestrictedAccess
public class AtlasKerberosPreFilter extends FilterFacade
{

	private final Logger log = LoggerFactory.getLogger(getClass());

	private final KerbConfManager kerbConfManager;

	private final ApiTokenService apiTokenService;

	/**
	 * Lowercased, trimmed product names taken from the "products" init parameter by
	 * initKssoFilter. A request is handled only when the host app matches one of them.
	 */
	private String[] products;

	private final UserLookupService userLookupService;

	private final HostApp hostApp;

	private final AuditLogFacade auditLogFacade;

	private final UserManager userManager;

	private final ScimConfManager scimConfManager;

	private final ConnectorConfManager connectorConfManager;

	/**
	 * Session attribute set to "true" once a Basic Auth request has passed
	 * isUserAllowedToUseBasicAuthLogin.
	 */
	public static final String ALLOW_BASIC_AUTH_ATTR = "ksso.allowed.basic.auth";

    @Inject
    public AtlasKerberosPreFilter(final KerbConfManager kerbConfManager,
                                  final ApiTokenService apiTokenService,
                                  final HostAppFactory hostAppFactory,
                                  final UserLookupService userLookupService,
                                  final AuditLogFacade auditLogFacade,
                                  final RequireAdminServletDependencyBucket bucket)
	{
		this.kerbConfManager = kerbConfManager;
		this.apiTokenService = apiTokenService;
		// The host app adapter is resolved once here and shared by every request; the user manager
		// and the SCIM and connector configuration managers come from the dependency bucket.
		this.hostApp = hostAppFactory.getInstance();
		this.userLookupService = userLookupService;
		this.auditLogFacade = auditLogFacade;
		this.userManager = bucket.getUserManager();
		this.scimConfManager = bucket.getScimConfManager();
		this.connectorConfManager = bucket.getConnectorConfManager();
	}

	public void doFilterKsso(HttpServletRequestFacade filterRequest, HttpServletResponseFacade filterResponse, FilterChainFacade chain)
	{
		try
		{

            final HttpServletRequestFacade req = HttpServletRequestFacade
                    .of(filterRequest.getHttpServletRequest());

            final HttpServletRequestFacade toBeReleased;

			// When the host app asks for body caching, the request is wrapped in a
			// CachedBodyHttpServletRequest. That wrapper is the object every later check reads and
			// the chain receives.
			if (hostApp.shouldCacheBodyRequest(req))
			{
				toBeReleased = new CachedBodyHttpServletRequest(filterRequest);
			}
			else
			{
				toBeReleased = req;
			}

            final HttpServletResponseFacade res = HttpServletResponseFacade.of(filterResponse);

			final String remoteIpAddress = kerbConfManager.getRemoteIpAddress(toBeReleased);
			// Used only in audit entries; a request without a Basic Auth header is recorded as
			// "anonymous".
			final String username = HttpUrlUtils.extractUsernameFromBasicAuthHeader(toBeReleased)
											.getOrElse("anonymous");

			// Requests for products that are not listed go straight down the chain, with none of
			// the checks below.
			if (!isProductMatch())
			{
				if (hostApp.shouldCacheBodyRequest(toBeReleased))
				{
					chain.doFilterKsso(toBeReleased, filterResponse);
					return;
				}

				chain.doFilterKsso(toBeReleased, filterResponse);
				return;
			}

			if (hostApp.isScimRequest(toBeReleased))
			{
                final HttpServletRequestFacade wrappedRequest = WrappedScimAuthHeaderRequest.of(toBeReleased);
                chain.doFilterKsso(wrappedRequest, res);
				log.trace("Request to SCIM server. Avoid normal login");
				return;
			}

			log.trace("isBasicAuthPreventedByFileExisting -> {}", kerbConfManager.isBasicAuthPreventedByFileExisting());
			log.trace("getBasicAuthPermissionType -> {}", kerbConfManager.getBasicAuthPermissionType());
			final IpRestrictionFilter basicAuthIpRestrictionFilter = kerbConfManager.getIpRestrictionConfig().getBasicAuthFilter();
			// Only Basic Auth requests that carry no API token and are not Jira Crowd calls are
			// restricted here; token and Crowd requests go on to the later checks.
			if (AuthorizationUtil.isBasicAuth(toBeReleased) && !apiTokenService.requestHasApiToken(toBeReleased)
				&& !hostApp.isJiraCrowdRequest(toBeReleased))
			{
				log.trace("isRemoteAddressEnabledForBasicAuth -> {}", basicAuthIpRestrictionFilter.isRemoteAddressEnabled(remoteIpAddress));
				log.trace("requestHasApiToken -> {}", apiTokenService.requestHasApiToken(toBeReleased));
				log.trace("isJiraCrowdRequest -> {}", hostApp.isJiraCrowdRequest(toBeReleased));
				if (isUserAllowedToUseBasicAuthLogin(chain, toBeReleased, res, username, basicAuthIpRestrictionFilter, remoteIpAddress))
				{
					toBeReleased.getSession().setAttribute(ALLOW_BASIC_AUTH_ATTR, "true");
				}
				else
				{
					// A refused request gets a 403 and never reaches the chain or the checks
					// below.
					res.sendError(403, "HTTP Basic Auth has been disabled by the Administrator");
					return;
				}
			}
			log.trace("isTraditionalLoginPrevented() -> {}", kerbConfManager.isTraditionalLoginPrevented());
			// Either prevention flag triggers the check on password login requests. The helper
			// either forwards the request or writes the error page, so the LDAP capture and edit
			// checks below never run for these requests.
			if ((kerbConfManager.isTraditionalLoginPrevented() || kerbConfManager.isTraditionalLoginJsmPrevented())
					&& hostApp.isPasswordLoginRequest(toBeReleased))
			{
				preventTraditionalLoginIfUserIsNotAllowedToUseTraditionalLogin(chain, toBeReleased, res);
				return;
			}

            // The password is stored only for a system administrator's capture request, and the
            // request still continues down the chain afterwards.
            if (hostApp.isLdapPasswordCaptureRequest(toBeReleased)
                    && isSystemAdmin(toBeReleased))
            {
                hostApp.storeLdapPassword(toBeReleased);
            }

            // A true result means a 405 has already been sent, so the request is not forwarded.
            if (!avoidEditUserInCloudDirectory(chain, toBeReleased, res))
            {
                if (hostApp.shouldCacheBodyRequest(toBeReleased))
                {
                    chain.doFilterKsso(toBeReleased, filterResponse);
                    return;
                }

                chain.doFilterKsso(toBeReleased, filterResponse);
            }
		}
		catch (IOException e)
		{
			// doFilterKsso declares no checked exceptions, so write failures from sendError or the
			// chain surface as unchecked exceptions.
			throw new RuntimeException(e);
		}
	}

	private boolean checkBasicAuthUserGroupDirectoryAccess(final HttpServletResponseFacade filterResponse,
            final FilterChainFacade chain,
            final HttpServletRequestFacade cachedRequest) throws IOException
	{
		// Falls back to "anonymous" when the header yields no username; the access flag is only
		// logged and does not affect the result.
		final String basicAuthUsername = HttpUrlUtils.getUsernameFromBasicAuthHeader(cachedRequest).getOrElse("anonymous");
		final boolean isUserHasAccess = userLookupService.hasUserAccess(basicAuthUsername);
		log.trace("userLookupService.isUserHasAccess -> " + isUserHasAccess);

		List<Directory> dirsAllowing = new ArrayList<>();
		log.trace("Searching for user directories for user access in traditional login");
		// If the directory lookup throws, the empty list is kept, so only the allow and disallow
		// groups decide.
		try
		{
			dirsAllowing = userLookupService.getCachedDirectoriesAllowingBasicAuth();
		}
		catch (RuntimeException e)
		{
			log.warn("Not able to search for directories checking Basic Auth exceptions: " + e.getMessage());
		}
		final Set<String> allowGroups = kerbConfManager.getAllowBasicAuthGroups();
		final Set<String> disAllowGroups = kerbConfManager.getDisallowBasicAuthGroups();
		final boolean userInAllowedDirectoryOrGroup = userLookupService.isUserInAllowedDirectoryOrGroup(
				dirsAllowing, hostApp, allowGroups, disAllowGroups, basicAuthUsername, AuthMethod.BASIC_AUTH);

		if (userInAllowedDirectoryOrGroup)
		{
			log.trace("User directory or group exception to Basic Auth restriction.");
			return true;
		}
		return false;
	}

	boolean isUserAllowedToUseBasicAuthLogin(FilterChainFacade chain, HttpServletRequestFacade cachedRequest, HttpServletResponseFacade res, String username, IpRestrictionFilter basicAuthIpRestrictionFilter, String remoteIpAddress) throws IOException
	{
		// Every path that does not return true ends with false. Audit entries come only from the
		// all-users block and from IP refusals. For example, under IP_ADDRESS_GROUP_DIRECTORY, an
		// allowed IP whose user is in no allowed group or directory returns false with no audit
		// entry from this method.
		switch (kerbConfManager.getBasicAuthPermissionType())
		{
			case ENABLE_ALL_USERS:
				return true;
			case DISABLE_ALL_USERS:
				auditLogFacade.loginFailed(username, "Basic Auth", "Basic Auth disabled for all users ");
				log.trace("Blocking BasicAuth authentication for all users");
				break;
			case IP_ADDRESS_GROUP_DIRECTORY:
				// The group and directory rule is consulted only after the IP filter accepts the
				// address.
				if (!basicAuthIpRestrictionFilter.isRemoteAddressEnabled(remoteIpAddress))
				{
					auditLogFacade.loginFailed(username, "Basic Auth", "Basic Auth disabled for user with IP " + remoteIpAddress);
					log.trace("Blocking BasicAuth authentication request for IP " + remoteIpAddress);
				}
				else
				{
					if (checkBasicAuthUserGroupDirectoryAccess(res, chain, cachedRequest))
					{
						return true;
					}
				}
				break;
			case GROUP_DIRECTORY:
				if (checkBasicAuthUserGroupDirectoryAccess(res, chain, cachedRequest))
				{
					return true;
				}
				break;
			case IP_ADDRESS:
				if (!basicAuthIpRestrictionFilter.isRemoteAddressEnabled(remoteIpAddress))
				{
					auditLogFacade.loginFailed(username, "Basic Auth", "Basic Auth disabled for user with IP " + remoteIpAddress);
					log.trace("Blocking BasicAuth authentication request for IP " + remoteIpAddress);
				}
				else
				{
					return true;
				}
				break;
		}
		return false;
	}

	private void preventTraditionalLoginIfUserIsNotAllowedToUseTraditionalLogin(final FilterChainFacade chain,
            final HttpServletRequestFacade cachedRequest,
            final HttpServletResponseFacade res) throws IOException
	{
		// The username comes from the login request itself; the licence state only shapes the
		// audit message.
		final String username = hostApp.getLoginRequestUsername(cachedRequest);
		final boolean isUserHasAccess = userLookupService.hasUserAccess(username);
		String loginFailedReason = "";
		final String userLicenseState = isUserHasAccess ? "licensed" : "unlicensed";
		log.trace("userLookupService.isUserHasAccess -> " + isUserHasAccess);

		TraditionalLoginUtils.TraditionalLoginStatus status = TraditionalLoginUtils.evaluateIfUserShouldBeAllowedToLogin(
				kerbConfManager, userLookupService, hostApp, username);
		// A blank username on the REST password login endpoint is not let through as an allowed user
		if (status == TraditionalLoginUtils.TraditionalLoginStatus.ALLOWED_FOR_USER
				&& StringUtils.isBlank(username) && hostApp.isRestPasswordLoginEndpoint(cachedRequest))
		{
			status = TraditionalLoginUtils.TraditionalLoginStatus.PREVENTED_FOR_USER;
		}
		// The allowed outcomes forward the request unchanged. The prevented outcomes only set the
		// reason, then fall through to the audit entry and the error page below.
		switch (status)
		{
			case ALLOWED_FOR_EVERYONE:
			case ALLOWED_FOR_USER:
				chain.doFilterKsso(cachedRequest, res);
				return;
			case PREVENTED_FOR_USER:
				loginFailedReason = "Preventing traditional login for " + userLicenseState
						+ " user. User did not have permitted groups / user directory.";
				break;
			case PREVENTED_FOR_EVERYONE:
				loginFailedReason = "Preventing traditional login for " + userLicenseState
						+ " user. Traditional login is prevented for all " + userLicenseState + " users.";
				break;
		}

		// Request was blocked for one of the above reasons.
		auditLogFacade.loginFailed(username, "Traditional Username/Password login", loginFailedReason);
		log.trace(loginFailedReason);
		// The chain is not called, so the password login never reaches it; the response body is
		// the error page.
		renderTraditionalLoginErrorPage(cachedRequest, res);
	}


	private boolean avoidEditUserInCloudDirectory(final FilterChainFacade chain,
												   final HttpServletRequestFacade req, final HttpServletResponseFacade res) throws IOException
	{
		UserProfile user = null;

		if (hostApp.isEditAccountPostRequest(req))
		{
			user = UserManagerUtils.getLoggedInUser(userManager, req);
		}

		// This check runs second, so when both predicates match, the user taken from the admin
		// edit request is the one compared.
		if (hostApp.isAdminEditAccountPostRequest(req))
		{
			user = hostApp.getEditAccountUser(userManager, req);
		}

		// Blocks only for a cloud-directory user whose submitted name or email differs from the
		// stored value, or whose submitted username differs; an absent username parameter is not
		// compared. For example, a stored full name "Ann Lee" with a submitted "Ann Li" gets a
		// 405. StringUtils.equals treats two nulls as equal.
		if (user != null &&
				AvoidNameEmailChange.isUserInCloudDirectory(user, hostApp, scimConfManager, connectorConfManager) &&
				(!StringUtils.equals(user.getFullName(), hostApp.getEditAccountName(req)) ||
						!StringUtils.equals(user.getEmail(), hostApp.getEditAccountEmail(req)) ||
						(req.getParameter("username") != null && !StringUtils.equals(user.getUsername(), req.getParameter("username")))))
		{
			res.sendError(405, "Editing a user's attributes is blocked in a cloud user directory.");
			return true;
		}
		return false;
	}

	private void sendJsmErrorBody(final HttpServletResponseFacade res) throws IOException
	{
		res.setContentType("application/json");
		// Writes a fixed JSON body with every flag false and leaves the status code as it is.
		res.getWriter().print("{\"loginSucceeded\":false,\"loginError\":false," +
				"\"communicationError\":false,\"elevatedSecurityCheckShown\":false," +
				"\"captchaFailure\":false,\"loginFailedByPermissions\":false,\"passwordResetRequired\":false}");
	}

	private void renderTraditionalLoginErrorPage(final HttpServletRequestFacade req, final HttpServletResponseFacade res) throws IOException
	{
		String errorMessage = kerbConfManager.getTraditionalLoginDisabledMessage();

		// A message containing "%s%s" is a template: with context path "/jira" and login page
		// "/login.jsp", the two slots are filled to give "/jira/login.jsp". A message without that
		// marker is printed as it stands.
		if (StringUtils.contains(kerbConfManager.getTraditionalLoginDisabledMessage(), "%s%s"))
		{
			errorMessage = String.format(kerbConfManager.getTraditionalLoginDisabledMessage(),
					req.getContextPath(), hostApp.getLoginPage());
		}

		res.setContentType("text/html");
		// Only the legacy JSM login page also gets the message in a TraditionalLoginBlockedMessage
		// cookie scoped to "/".
		if (hostApp.shouldUseLegacyLoginExperience() && hostApp.isJsmLoginPage(req))
		{
			res.addHeader("Set-Cookie", CookieUtil.getCookieString("TraditionalLoginBlockedMessage", errorMessage, "/"));
		}
		res.getWriter().print(errorMessage);
	}

	public void destroy()
	{
	}

	private boolean isProductMatch()
	{
		for (String product : products)
		{
			if (hostApp.isProductMatch(product))
			{
				return true;
			}
		}
		return false;
	}

	public void initKssoFilter(FilterConfigFacade filterConfig)
	{
		String productsParam = filterConfig.getInitParameter("products");
		if (productsParam != null)
		{
			// For example, " Jira, Confluence" becomes ["jira", "confluence"]; without the
			// parameter, the array is left unset.
			products = productsParam.split(",");
			for (int i = 0; i < products.length; i++)
			{
				products[i] = products[i].trim().toLowerCase();
			}
		}
	}

	private boolean isSystemAdmin(HttpServletRequestFacade req)
	{
		UserKey userKey = userManager.getRemoteUserKey(req);
		// A request with no user key is never treated as a system admin.
		return userKey != null && userManager.isSystemAdmin(userKey);
	}
}
