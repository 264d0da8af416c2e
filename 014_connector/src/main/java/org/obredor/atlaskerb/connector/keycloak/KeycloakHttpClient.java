/*
 * Gets an access token from a Keycloak realm with the password grant and turns it into the headers
 * the connector's HTTP client sends. createAuthContext points the URIBuilder shared with
 * KeycloakApi at the realm's token endpoint. It posts a form-encoded body of client and user
 * credentials, then reads access_token from the JSON reply. Waiting for a rate limit is not
 * supported and fails at once.
 */
package org.obredor.atlaskerb.connector.keycloak;

import com.atlassian.json.jsonorg.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.http.client.utils.URIBuilder;
import org.obredor.atlaskerb.connector.AbstractConnectorHttpClient;
import org.obredor.atlaskerb.connector.ConnectorHttpClient;
import org.obredor.atlaskerb.connector.ConnectorIOUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeycloakHttpClient extends AbstractConnectorHttpClient {
	private static final Logger log = LoggerFactory.getLogger(KeycloakHttpClient.class);

	private final String realm;
	private final String clientId;
	private final String clientSecret;
	/**
	 * Shared with KeycloakApi; setting the token path here overwrites that class's path until its
	 * next generateUri call.
	 */
	private final URIBuilder uriScheme;
	private final String username;
	private final String password;

	KeycloakHttpClient(String realm, String clientId, String clientSecret, String username, String password, URIBuilder uriScheme) {
		this.realm = realm;
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.username = username;
		this.password = password;

		this.uriScheme = uriScheme;
	}

	@Override
	protected ConnectorHttpClient.AuthContext createAuthContext() throws InterruptedException {

		try {
			this.uriScheme.setPath("realms/" + realm + "/protocol/openid-connect/token");

			HttpURLConnection con = ConnectorIOUtil.openConnection(uriScheme.toString());
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			con.setDoOutput(true);

			// Each value is URL-encoded so characters such as '&' or '=' in a secret or password
			// cannot split the form fields; a null value makes URLEncoder throw.
			StringBuilder sb = new StringBuilder()
					.append("client_id=").append(URLEncoder.encode(clientId, StandardCharsets.UTF_8.name()))
					.append("&client_secret=").append(URLEncoder.encode(clientSecret, StandardCharsets.UTF_8.name()))
					.append("&grant_type=password")
					.append("&username=").append(URLEncoder.encode(username, StandardCharsets.UTF_8.name()))
					.append("&password=").append(URLEncoder.encode(password, StandardCharsets.UTF_8.name()));

			try (OutputStream outputStream = con.getOutputStream()) {
				IOUtils.write(sb.toString(), outputStream, StandardCharsets.UTF_8.name());
			}

			// Opening the input stream sends the request; an error status raises IOException,
			// which is rethrown below unchecked.
			try (InputStream inputStream = con.getInputStream()) {
				JSONObject tokenJson = new JSONObject(ConnectorIOUtil.toString(inputStream, StandardCharsets.UTF_8.name()));
				inputStream.close();

				String accessToken = tokenJson.getString("access_token");
				Map<String, String> headers = new HashMap<>();
				// Every later request carries this bearer token and asks for JSON, which the JSON
				// array parsing in KeycloakApi relies on.
				headers.put("Authorization", "Bearer " + accessToken);
				headers.put("Accept", "application/json");

				return new ConnectorHttpClient.AuthContext(headers);
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	protected void waitForRateLimit(HttpURLConnection conn) throws RuntimeException {
		// Always throws, so any path that asks this client to wait for a rate limit ends in a
		// RuntimeException.
		throw new RuntimeException("Rate limiting not supported for Keycloak connector");
	}
}
