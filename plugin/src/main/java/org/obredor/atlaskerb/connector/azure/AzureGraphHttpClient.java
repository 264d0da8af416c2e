/*
 * Obtains OAuth2 client-credentials access tokens for Microsoft Graph and paces requests around
 * its rate limiting, by overriding hooks of AbstractConnectorHttpClient. The constructor builds
 * the tenant's token endpoint once, and createAuthContext posts the credentials there and turns
 * the returned token into request headers. The three rate-limit methods share
 * delayMillisAfterRateLimiting: waitForRateLimit sets it after an HTTP 429, and
 * sleepToAvoidFutureRateLimit then spaces out later requests with it.
 */
package org.obredor.atlaskerb.connector.azure;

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
import org.obredor.atlaskerb.connector.AbstractConnectorHttpClient;
import org.obredor.atlaskerb.connector.ConnectorHttpClient;
import org.obredor.atlaskerb.connector.ConnectorIOUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AzureGraphHttpClient extends AbstractConnectorHttpClient {
	
	private final static Logger log = LoggerFactory.getLogger(AzureGraphHttpClient.class);
	
	private final String applicationId;
	private final String clientSecret;
	private final String loginService;
	
	/**
	 * Extra pause in milliseconds before later requests; 0 means no pause at all.
	 */
	private int delayMillisAfterRateLimiting = 0;
	
	AzureGraphHttpClient(String loginBase, String tenantId, String applicationId, String clientSecret) {
		this.applicationId = applicationId;
		this.clientSecret = clientSecret;
		try {
			// The tenant id is URL-encoded as one path segment, so tenant "a b" gives loginBase +
			// "/a+b/oauth2/v2.0/token".
			loginService = loginBase + "/" + URLEncoder.encode(tenantId, StandardCharsets.UTF_8.name()) + "/oauth2/v2.0/token";
		} catch (IOException e) {
			// UTF-8 is always supported by the JVM, so the UnsupportedEncodingException caught
			// here does not occur in practice.
			throw new RuntimeException(e);
		}
	}
	
	static AzureGraphHttpClient createAzureGraphHttpClient(String loginBase, String tenantId, String applicationId, String clientSecret) {
		return AzureGraphHttpClientBuilder.createAzureGraphHttpClientBuilder()
			.setLoginBase(loginBase)
			.setTenantId(tenantId)
			.setApplicationId(applicationId)
			.setClientSecret(clientSecret)
			.build();
	}
	

	@Override
	protected ConnectorHttpClient.AuthContext createAuthContext() throws InterruptedException {
		try {
			log.debug("Connecting to {}", loginService);
			HttpURLConnection con = ConnectorIOUtil.openConnection(loginService);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// Enabling output and then calling getOutputStream makes HttpURLConnection send a
			// POST.
			con.setDoOutput(true);
			
			// Each value is URL-encoded on its own, so an '&' or '=' inside the secret cannot
			// split the form fields.
			StringBuilder sb = new StringBuilder()
					.append("client_id=").append(URLEncoder.encode(applicationId, StandardCharsets.UTF_8.name()))
					.append("&scope=").append(URLEncoder.encode("https://graph.microsoft.com/.default", StandardCharsets.UTF_8.name()))
					.append("&client_secret=").append(URLEncoder.encode(clientSecret, StandardCharsets.UTF_8.name()))
					.append("&grant_type=").append(URLEncoder.encode("client_credentials", StandardCharsets.UTF_8.name()));
			
			try(OutputStream outputStream = con.getOutputStream()) {
				IOUtils.write(sb.toString(), outputStream, StandardCharsets.UTF_8.name());
			}
			
			int responseCode = con.getResponseCode();
			
			// Only status 200 yields a token; any other status falls through to
			// throwJsonException.
			if (responseCode == 200) {
				try(InputStream inputStream = con.getInputStream()) {
					JSONObject tokenJson = new JSONObject(
							ConnectorIOUtil.toString(inputStream, StandardCharsets.UTF_8.name())
					);
					inputStream.close();
					
					String accessToken = tokenJson.getString("access_token");
					// These two headers become the AuthContext used on later Graph requests.
					Map<String, String> headers = new HashMap<>();
					headers.put("Authorization", "Bearer " + accessToken);
					headers.put("Accept", "application/json");
					
					return new ConnectorHttpClient.AuthContext(headers);
				}
			}
			
			throwJsonException(con);
			return null;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	@Override
	protected boolean isRateLimitExceeded(HttpURLConnection conn) throws IOException {
		return conn.getResponseCode() == 429;
	}
	
	@Override
	protected void waitForRateLimit(HttpURLConnection conn) throws InterruptedException {
		String retryAfterHeader = conn.getHeaderField("Retry-After");
		// Retry-After is read as whole seconds; a missing header means no wait, but the follow-up
		// delay below is still set, and a non-integer value makes parseInt throw
		// NumberFormatException.
		int retryAfter = retryAfterHeader == null ? 0 : Integer.parseInt(retryAfterHeader.trim());
		log.warn("Entra ID rate limit exceeded {} ms", retryAfter);
		Thread.sleep(retryAfter * 1000L);
		// Slow down the following operations after a rate limit; the extra delay shrinks step by step
		// down to a small minimum.
		delayMillisAfterRateLimiting = 40;
	}
	
	@Override
	protected void sleepToAvoidFutureRateLimit() {
		if (delayMillisAfterRateLimiting == 0) {
			return;
		}
		// With the value 40, the first later call sleeps 39 ms and each call after that sleeps 1
		// ms less, until the value settles at 5 ms per call; only an interrupt sets it back to 0.
		if (delayMillisAfterRateLimiting > 5) {
			delayMillisAfterRateLimiting--;
		}
		try {
			Thread.sleep(delayMillisAfterRateLimiting);
		} catch (Exception e) {
			log.error("Interrupted while sleeping", e);
			// Restores the interrupt flag for callers; zeroing the delay makes later calls return
			// at once.
			Thread.currentThread().interrupt();
			delayMillisAfterRateLimiting = 0;
		}
	}
	
	public String getClientSecret() {
		return clientSecret;
	}
}
