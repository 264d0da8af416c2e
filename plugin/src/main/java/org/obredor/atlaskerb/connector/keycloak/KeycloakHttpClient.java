/*
 * Obtains the bearer token for Keycloak admin calls with an OAuth2 password grant.
 * createAuthContext posts the client and user credentials as a URL-encoded form to the realm's
 * OpenID Connect token endpoint. It then returns an AuthContext holding the Authorization and
 * Accept headers built from the reply. The rate-limit hook has no Keycloak handling and throws.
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
     * This is the same builder instance KeycloakApi uses; the token path set below overwrites its
     * path, so the API sets its own path before every URI it builds.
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
            // For example, realm acme gives the path realms/acme/protocol/openid-connect/token,
            // which has no admin prefix, unlike the admin URIs.
            uriScheme.setPath("realms/" + realm + "/protocol/openid-connect/token");
            String tokenUrl = uriScheme.toString();
            log.debug("Requesting Keycloak access token from {}", tokenUrl);
            HttpURLConnection con = ConnectorIOUtil.openConnection(tokenUrl);
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            con.setDoOutput(true);
            // Each value is URL-encoded as UTF-8, so an & or = inside a secret or password cannot
            // split the form fields.
            StringBuilder sb = new StringBuilder()
                    .append("client_id=").append(URLEncoder.encode(clientId, StandardCharsets.UTF_8.name()))
                    .append("&client_secret=").append(URLEncoder.encode(clientSecret, StandardCharsets.UTF_8.name()))
                    .append("&grant_type=password")
                    .append("&username=").append(URLEncoder.encode(username, StandardCharsets.UTF_8.name()))
                    .append("&password=").append(URLEncoder.encode(password, StandardCharsets.UTF_8.name()));
            // The body must be fully written before getInputStream, which sends the request and
            // reads the reply.
            try (OutputStream outputStream = con.getOutputStream()) {
                IOUtils.write(sb.toString(), outputStream, StandardCharsets.UTF_8.name());
            }
            try (InputStream inputStream = con.getInputStream()) {
                JSONObject tokenJson = new JSONObject(ConnectorIOUtil.toString(inputStream, StandardCharsets.UTF_8.name()));
                inputStream.close();

                // A reply without access_token throws from getString before any headers are built.
                String accessToken = tokenJson.getString("access_token");
                log.debug("Received Keycloak access token response from {}, status={}", tokenUrl, con.getResponseCode());
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + accessToken);
                headers.put("Accept", "application/json");
                return new ConnectorHttpClient.AuthContext(headers);
            }
        } catch (IOException e) {
            // I/O errors, including an error status raised by getInputStream, are logged with the
            // base URI and rethrown unchecked.
            log.warn("Failed to obtain Keycloak access token from {}", uriScheme, e);
            throw new RuntimeException(e);
        }
    }

    @Override
    protected void waitForRateLimit(HttpURLConnection conn) throws RuntimeException {
        // Any call to this hook fails with this exception.
        throw new RuntimeException("Rate limiting not supported for Keycloak connector");
    }
}
