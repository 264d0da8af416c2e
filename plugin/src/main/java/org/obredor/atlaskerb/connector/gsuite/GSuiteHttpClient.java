/*
 * Gets access tokens and issues GET requests to the Google Admin Directory API for one connector.
 * httpGet turns a path starting with "/" into a full URL on apiBaseUrl and then uses the base
 * class's request handling. createAuthContext signs an assertion with parsePrivateKey, posts it as
 * a form to tokenUrl, and turns the returned access_token into the Authorization and Accept
 * headers. waitForRateLimit sleeps for as long as the server asks, within fixed bounds. tokenUrl
 * is read from the system property once, when the instance is created.
 */
package org.obredor.atlaskerb.connector.gsuite;

import com.atlassian.json.jsonorg.JSONObject;

import io.jsonwebtoken.Jwts;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.obredor.atlaskerb.connector.AbstractConnectorHttpClient;
import org.obredor.atlaskerb.connector.ConnectorHttpClient;
import org.obredor.atlaskerb.connector.ConnectorIOUtil;
import org.obredor.atlaskerb.connector.api.ConnectorApiException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the Admin Directory API as the admin account, through a service account with
 * domain-wide delegation: a JWT signed with the service account's key (RS256) is exchanged for an
 * access token at the token endpoint (system property {@code connector.gsuite.token.url}).
 */
public class GSuiteHttpClient extends AbstractConnectorHttpClient {
    private static final Logger log = LoggerFactory.getLogger(GSuiteHttpClient.class);

    /**
     * Scopes are space-separated and read-only for users, groups and group members; they travel as
     * the JWT's "scope" claim.
     */
    static final String SCOPES = "https://www.googleapis.com/auth/admin.directory.user.readonly"
            + " https://www.googleapis.com/auth/admin.directory.group.readonly"
            + " https://www.googleapis.com/auth/admin.directory.group.member.readonly";

    private final String tokenUrl = System.getProperty("connector.gsuite.token.url", "https://oauth2.googleapis.com/token");
    private final String apiBaseUrl;
    private final String adminAccountAddress;
    private final String serviceAccountId;
    private final String privateKey;

    public GSuiteHttpClient(String apiBaseUrl, String adminAccountAddress, String serviceAccountId, String privateKey) {
        this.apiBaseUrl = apiBaseUrl;
        this.adminAccountAddress = adminAccountAddress;
        this.serviceAccountId = serviceAccountId;
        this.privateKey = privateKey;
    }

    @Override
    public ConnectorHttpClient.Response httpGet(String url) throws ConnectorApiException, InterruptedException {
        // URLs that do not start with "/" are passed on unchanged, so absolute URLs bypass
        // apiBaseUrl.
        return super.httpGet(url.startsWith("/") ? apiBaseUrl + url : url);
    }

    @Override
    protected ConnectorHttpClient.AuthContext createAuthContext() throws InterruptedException {
        try {
            long now = System.currentTimeMillis();
            // The issuer is the service account and the subject is the admin account it acts for;
            // the audience must be the same tokenUrl the assertion is posted to, and expiry is
            // 3,600,000 ms (one hour) after issue.
            String assertion = Jwts.builder()
                    .issuer(serviceAccountId)
                    .subject(adminAccountAddress)
                    .audience().add(tokenUrl).and()
                    .claim("scope", SCOPES)
                    .issuedAt(new Date(now))
                    .expiration(new Date(now + 3600_000L))
                    .signWith(parsePrivateKey(privateKey), Jwts.SIG.RS256)
                    .compact();
            HttpURLConnection con = ConnectorIOUtil.openConnection(tokenUrl);
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            con.setDoOutput(true);
            String body = "grant_type=" + URLEncoder.encode("urn:ietf:params:oauth:grant-type:jwt-bearer", StandardCharsets.UTF_8)
                    + "&assertion=" + URLEncoder.encode(assertion, StandardCharsets.UTF_8);
            try (OutputStream out = con.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            // Error statuses go to throwJsonException before the body would be read as a token.
            if (con.getResponseCode() >= 400) {
                throwJsonException(con);
            }
            try (InputStream in = con.getInputStream()) {
                JSONObject token = new JSONObject(ConnectorIOUtil.toString(in, StandardCharsets.UTF_8.name()));
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + token.getString("access_token"));
                headers.put("Accept", "application/json");
                return new ConnectorHttpClient.AuthContext(headers);
            }
        } catch (IOException | GeneralSecurityException e) {
            // Network and key errors are logged along with the token URL, then rethrown unchecked;
            // InterruptedException is not caught here.
            log.warn("Failed to obtain a Google access token from {}", tokenUrl, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * A PKCS#8 PEM key, as in the service account's JSON file; "\n" written out as two characters
     * is accepted too.
     */
    static PrivateKey parsePrivateKey(String pem) throws GeneralSecurityException {
        // Order matters: literal backslash-n pairs become newlines first, then PEM header and
        // footer lines are removed, then all whitespace, because the basic Base64 decoder rejects
        // whitespace.
        String base64 = pem.replace("\\n", "\n")
                .replaceAll("-----[A-Z ]+-----", "")
                .replaceAll("\\s", "");
        // The decoded bytes must be PKCS#8; other key encodings make generatePrivate throw a
        // GeneralSecurityException.
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(base64)));
    }

    /**
     * Waits as long as Retry-After says (10 s when absent, at most 60 s).
     */
    @Override
    protected void waitForRateLimit(HttpURLConnection conn) throws InterruptedException {
        long seconds;
        try {
            // A missing header yields null, and parseLong(null) throws NumberFormatException, so
            // absent and non-numeric values both fall back to 10.
            seconds = Long.parseLong(conn.getHeaderField("Retry-After"));
        } catch (NumberFormatException e) {
            seconds = 10;
        }
        log.warn("Google API rate limit exceeded, waiting {} s", Math.min(60, seconds));
        // The sleep is clamped to 1–60 s: Retry-After "0" sleeps 1000 ms and "120" sleeps 60000
        // ms.
        Thread.sleep(Math.min(60, Math.max(1, seconds)) * 1000L);
    }
}
