/*
 * Signs in a Teams user from a POSTed JSON body with "tid" and "token". The token is exchanged on
 * behalf of the user, first with the Teams client credentials from KerbConfManager, and the Graph
 * "/me" reply is read. If that reply has no userPrincipalName, the exchange is retried with the
 * credentials of the first enabled OIDC provider whose discovery URL contains the tenant id. The
 * principal name is then mapped through that provider's lookup transform and resolved to a local
 * user, who is logged into the product. The response is 200 on success, 400 for an unreadable body
 * and 500 for every other failure.
 */
package org.obredor.atlaskerb.msteams;

import com.atlassian.json.jsonorg.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.text.MessageFormat;
import java.util.Optional;

import javax.inject.Inject;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.UserMappingUtils;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.oidc.OidcIdpConfiguration;
import org.obredor.atlaskerb.intercept.filter.AtlasKerberosMainAuthFilter;
import org.obredor.atlaskerb.kerberos.PrincipalEntry;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.userlookup.UserLookupService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MsTeamsLoginServlet extends HttpServlet {
	private static final Logger log = LoggerFactory.getLogger(MsTeamsLoginServlet.class);
	private final UserLookupService userLookupService;
	private final KerbConfManager kerbConfManager;
	private final HostApp hostApp;
	private final IdpConfManager idpConfManager;
	public static final String MS_GRAPH_URL = "https://graph.microsoft.com/v1.0/me";
	MsalAuthHelper msalAuthHelper;

	@Inject
	public MsTeamsLoginServlet(
			RequireAdminServletDependencyBucket requireAdminServletDependencyBucket, MsalAuthHelper msalAuthHelper) {
		this.msalAuthHelper = msalAuthHelper;
		this.kerbConfManager = requireAdminServletDependencyBucket.getKerbConfManager();
		this.hostApp = requireAdminServletDependencyBucket.getHostApp();
		this.userLookupService = requireAdminServletDependencyBucket.getUserLookupService();
		this.idpConfManager = requireAdminServletDependencyBucket.getIdpConfManager();
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) {
		String tenantId = null;
		String token = null;
		try {
			JSONObject jsonObject = getJsonFromRequestBody(req);
			// A malformed body or a missing "tid" or "token" key throws a runtime exception, which
			// ends in 400.
			tenantId = jsonObject.get("tid").toString();
			token = jsonObject.get("token").toString();
		} catch (IOException | RuntimeException e) {
			log.error("Problem getting JSON data with tenantId and token from Teams login");
			resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}

		String graphResponse = callMicrosoftAzureAd(
				kerbConfManager.getMsTeamsClientId(), kerbConfManager.getMsTeamsSecret(), tenantId, token);

		// The copy is needed because tenantId is reassigned above, and lambdas may capture only
		// effectively final locals.
		final String finalTenantId = tenantId;
		Optional<IdpConfiguration> maybeIdpConfiguration = idpConfManager
				.getIdentityProviders()
				.stream()
				.filter(idpConfiguration -> {
					if (idpConfiguration.isEnabled() && (idpConfiguration instanceof OidcIdpConfiguration)) {
						OidcIdpConfiguration oidcIdp = (OidcIdpConfiguration) idpConfiguration;
						// The match is a substring test, not equality, and findFirst picks the
						// first match in provider list order.
						return StringUtils.contains(oidcIdp.getDiscoveryUrl(), finalTenantId);
					}
					return false;
				})
				.findFirst();

		// Without a matching provider the result is null: there is no retry, and the principal
		// name is used untransformed.
		IdpConfiguration idpConfiguration = maybeIdpConfiguration.orElseGet(() -> {
			log.error("No OIDC IdpConfiguration found for tenantId: " + finalTenantId);
			return null;
		});

		if (idpConfiguration != null
				&& (idpConfiguration instanceof OidcIdpConfiguration)
				&& !containsUserPrincipalName(graphResponse)) {
			OidcIdpConfiguration oidcIdp = (OidcIdpConfiguration) idpConfiguration;
			graphResponse =
					callMicrosoftAzureAd(oidcIdp.getClientId(), oidcIdp.getClientSecret(), tenantId, token);
		}

		// A null reply, whether from missing credentials or a caught failure, fails this check and
		// leads to 500.
		if (containsUserPrincipalName(graphResponse)) {
			JSONObject json = new JSONObject(graphResponse);
			String idpUsername = (String) json.get("userPrincipalName");

			String searchedUsername;

			if (idpConfiguration != null) {
				if (idpConfiguration.getUserLookupTransform() == IdpConfiguration.UserLookupTransform.NAME_PART) {
					String namePart = idpUsername;
					if (idpUsername.contains("@")) {
						namePart = idpUsername.substring(0, idpUsername.indexOf("@"));
					}
					searchedUsername = namePart;
				} else if (idpConfiguration.getUserLookupTransform() == IdpConfiguration.UserLookupTransform.REGEX) {
					// When the regex transform yields no value, the raw principal name is searched
					// instead.
					searchedUsername = UserMappingUtils.transformUsername(
									idpUsername, idpConfiguration.getUserTransformationRegexes())
							.orElse(idpUsername);
				} else {
					searchedUsername = idpUsername;
				}
			} else {
				searchedUsername = idpUsername;
			}

			PrincipalEntry principalEntry = userLookupService.resolveUser(searchedUsername);

			// An unresolved user falls through to the 500 at the end.
			if (principalEntry.getPrincipal().isPresent()) {
				final Principal user = principalEntry.getPrincipal().get();
				// The authenticated event is published first, and then the product session is
				// established through the main auth filter.
				hostApp.publishUserAuthenticatedEvent(user, req, resp);
				AtlasKerberosMainAuthFilter.authenticateWithProduct(req, resp, user, kerbConfManager, hostApp);
				resp.setStatus(HttpServletResponse.SC_OK);
				return;
			}
		}
		resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
	}

	/**
	 * The test is a plain text search of the raw reply for the quoted key, and a null reply gives
	 * false.
	 */
	private boolean containsUserPrincipalName(String graphResponse) {
		return StringUtils.contains(graphResponse, "\"userPrincipalName\"");
	}

	@Nullable
	private String callMicrosoftAzureAd(String clientId, String secret, String tenantId, String token) {
		String graphResponse = null;
		try {

			if (clientId != null && secret != null) {
				String oboAccessToken = msalAuthHelper.getOboToken(
						"https://graph.microsoft.com/User.Read email offline_access openid profile",
						tenantId,
						token,
						clientId,
						secret);

				graphResponse = callMicrosoftGraphMeEndpoint(oboAccessToken);
			}
		} catch (Exception e) {
			log.error("Problem calling Microsoft Graph API to get user data during Teams login", e);
		}
		return graphResponse;
	}

	@NotNull
	private JSONObject getJsonFromRequestBody(HttpServletRequest req) throws IOException {
		final var stringBuilder = new StringBuilder();
		BufferedReader bufferedReader = null;
		try {
			InputStream inputStream = req.getInputStream();
			if (inputStream != null) {
				bufferedReader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
				char[] charBuffer = new char[128];
				int bytesRead = -1;
				// read returns -1 at the end of the stream, which ends the loop.
				while ((bytesRead = bufferedReader.read(charBuffer)) > 0) {
					stringBuilder.append(charBuffer, 0, bytesRead);
				}
			} else {
				stringBuilder.append("");
			}
		} catch (IOException ex) {
			throw ex;
		} finally {
			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (IOException ex) {
					throw ex;
				}
			}
		}

		JSONObject jsonObject = new JSONObject(stringBuilder.toString());
		return jsonObject;
	}

	/**
	 * A new HTTP client is built and closed for each call. The body is returned whatever the
	 * status code, so a Graph error reply comes back as text without userPrincipalName.
	 */
	private String callMicrosoftGraphMeEndpoint(String accessToken) throws IOException {
		try (CloseableHttpClient client = HttpClientBuilder.create().build()) {

			HttpGet request = new HttpGet(MS_GRAPH_URL);

			String authHeader = MessageFormat.format("Bearer {0}", accessToken);
			request.setHeader("Authorization", authHeader);
			request.setHeader("Content-Type", "application/json");
			log.info("callMicrosoftGraphMeEndpoint");
			HttpResponse response = client.execute(request);
			return EntityUtils.toString(response.getEntity());
		}
	}
}
