/*
 * Adds Okta-specific behaviour to the shared HTTP client. Each request carries the API token, a
 * JSON Accept header and a Host header. An HTTP 429 reply counts as rate limiting, after which the
 * thread sleeps until Okta's reported reset time.
 */
package org.obredor.atlaskerb.connector.okta;

import io.vavr.control.Option;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.obredor.atlaskerb.connector.AbstractConnectorHttpClient;
import org.obredor.atlaskerb.connector.ConnectorHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OktaHttpClient extends AbstractConnectorHttpClient {

    private static final Logger log = LoggerFactory.getLogger(OktaHttpClient.class);

    private final String domain;

    private final String token;


    OktaHttpClient(String domain, String token){
        this.domain = domain;
        this.token = token;
    }

    @Override
    protected boolean isRateLimitExceeded(HttpURLConnection conn) throws IOException {
        return conn.getResponseCode() == 429;
    }

    @Override
    protected void waitForRateLimit(HttpURLConnection conn) throws InterruptedException {
        // X-Rate-Limit-Reset holds epoch seconds; when the header is absent, the reset is assumed
        // to be 30 seconds from now.
        Instant reset = Option
            .of(conn.getHeaderField("X-Rate-Limit-Reset"))
            .map(Long::parseLong)
            .map(Instant::ofEpochSecond)
            .getOrElse(() -> Instant.now().plusSeconds(30));

        // Adds one second of margin and clamps at zero. A reset 10 s away gives 11000 ms, and a
        // reset 5 s in the past gives -4000, which becomes 0.
        long duration = Math.max(0,Duration.between(Instant.now(),reset).plusSeconds(1).toMillis());

        // Caps the wait at 61 s, so a reset 120 s away still sleeps only 61000 ms.
        long sleepTime = Math.min(TimeUnit.SECONDS.toMillis(61), duration);

        String rateLimit = conn.getHeaderField("X-Rate-Limit-Limit");

        log.warn("Okta rate limit exceeded ({}), quota reset on: {}, wait time: {} ({}) ms",
            rateLimit, reset.toString(), duration , sleepTime);

        // The sleep can be interrupted, and the InterruptedException passes to the caller.
        Thread.sleep(sleepTime);
    }

    @Override
    protected ConnectorHttpClient.AuthContext createAuthContext(){
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "SSWS "+this.token);
        headers.put("Accept", "application/json");
        headers.put("Host",this.domain);
        return new ConnectorHttpClient.AuthContext(headers);
    }

}
