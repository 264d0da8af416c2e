/*
 * Shared GET and POST logic for connector HTTP calls, with lazily created authentication and
 * bounded retries. Each attempt gets the cached AuthContext, opens a fresh connection through it,
 * and passes the result to readResponse. That method returns the body on HTTP 200. It returns
 * empty to request another attempt when a rate limit or a 401 is seen. Otherwise it throws.
 * Subclasses supply createAuthContext and waitForRateLimit and can override the rate-limit
 * detection and the pause hook. The AuthContext is shared by all threads and cleared on a 401, so
 * the next attempt builds a new one.
 */
package org.obredor.atlaskerb.connector;

import com.atlassian.json.jsonorg.JSONException;
import com.atlassian.json.jsonorg.JSONObject;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import org.obredor.atlaskerb.connector.api.ConnectorApiException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Basic HTTP access retry and authentication logic. Sub-classes just need to provide a way to generate an
 * AuthContext object used for authentication.
 */
public abstract class AbstractConnectorHttpClient implements ConnectorHttpClient {

    private static final Logger log = LoggerFactory.getLogger(AbstractConnectorHttpClient.class);
    /**
     * Counts retries, not attempts. With 2, a call makes up to three attempts: failures at retries
     * 0 and 1 may be retried, and any non-200 at retries 2 throws.
     */
    public static final int RETRY_LIMIT = 2;
    /**
     * Holds the one AuthContext shared by all requests. It is null until first use and reset to
     * null after a 401.
     */
    private final AtomicReference<ConnectorHttpClient.AuthContext> context = new AtomicReference<>();

    /**
     * Generate an AuthContext object used to authorize HTTP requests.
     */
    abstract protected ConnectorHttpClient.AuthContext createAuthContext() throws InterruptedException;

    /**
     * Every path throws. A body that is not JSON rethrows the JSONException after logging it, so
     * the caller never gets a ConnectorApiException in that case. If there is no error stream, the
     * ConnectorApiException carries a null error object.
     */
    protected void throwJsonException(HttpURLConnection con) throws IOException, InterruptedException {
        JSONObject error = null;

        try (InputStream errorStream = con.getErrorStream()) {
            if (errorStream != null) {
                String body = ConnectorIOUtil.toString(errorStream, StandardCharsets.UTF_8.name());

                /*
                 * The error body may not be JSON (e.g. an HTML error page)
                 */
                try {
                    error = new JSONObject(body);
                } catch (JSONException e) {
                    log.warn(
                            "{} {} failed with HTTP {} ({}) and a body that is not JSON. Content-Type: {}, body: {}",
                            con.getRequestMethod(),
                            con.getURL(),
                            con.getResponseCode(),
                            con.getResponseMessage(),
                            con.getContentType(),
                            ConnectorIOUtil.excerpt(body)
                    );
                    // JSONException is unchecked, so it can be rethrown here without being
                    // declared.
                    throw e;
                }
            }
        } // if no body, then empty error
        throw new ConnectorApiException(con.getResponseCode(), con.getResponseMessage(), error);
    }

    /**
     * Double-checked locking ensures that createAuthContext runs only once per invalidation, even
     * when several threads find the context empty at the same moment. Later callers read the
     * AtomicReference without locking.
     */
    private ConnectorHttpClient.AuthContext getAuthenticationContext() throws InterruptedException {
        ConnectorHttpClient.AuthContext ctx = context.get();
        if (ctx == null) {
            synchronized (this) {
                ctx = context.get();
                if (ctx == null) {
                    ctx = createAuthContext();
                    context.set(ctx);
                }
            }
        }
        return ctx;
    }

    public ConnectorHttpClient.Response httpGet(String url) throws ConnectorApiException, InterruptedException {
        try {
            int retries = 0;

            while (true) {
                log.debug("httpGet(): {}", url);

                ConnectorHttpClient.AuthContext authCtx = getAuthenticationContext();

                HttpURLConnection conn = authCtx.openConnection(url);
                conn.setRequestMethod("GET");

                Optional<ConnectorHttpClient.Response> maybeResponse = readResponse(conn, authCtx, retries);

                if (maybeResponse.isPresent()) {
                    return maybeResponse.get();
                } else {
                    ++retries;
                }
            }
        } catch (IOException e) {
            // IOExceptions, including connection failures, are wrapped unchecked and are not
            // retried.
            throw new RuntimeException(e);
        }
    }

    public ConnectorHttpClient.Response httpPost(ConnectorHttpClient.PostRequest postRequest) throws InterruptedException, ConnectorApiException {
        try {
            int retries = 0;

            while (true) {
                // The body is fetched and written again on every attempt, because each retry opens
                // a new connection.
                final String url = postRequest.getUrl();
                log.debug("httpPost(): {}", url);
                ConnectorHttpClient.AuthContext authCtx = getAuthenticationContext();

                HttpURLConnection conn = authCtx.openConnection(url);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Accept", postRequest.getAcceptType());
                conn.setRequestProperty("Content-Type", postRequest.getContentType());
                conn.setDoOutput(true);

                String postBody = postRequest.getPostBody();
                log.debug("httpPost() body: {}", postBody);

                // Closing the writer flushes the body before readResponse asks for the status
                // code.
                try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream(), StandardCharsets.UTF_8))) {
                    writer.write(postBody);
                }

                Optional<ConnectorHttpClient.Response> maybeResponse = readResponse(conn, authCtx, retries);

                if (maybeResponse.isPresent()) {
                    return maybeResponse.get();
                } else {
                    ++retries;
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private Optional<ConnectorHttpClient.Response> readResponse(final HttpURLConnection conn, final ConnectorHttpClient.AuthContext authCtx, final int retries) throws IOException, InterruptedException {
        int responseCode = conn.getResponseCode();
        Map<String, List<String>> headerFields = conn.getHeaderFields();

        // The pause hook runs for every response, successes and errors alike, before any retry
        // decision.
        sleepToAvoidFutureRateLimit();

        // OK
        if (responseCode == 200) {
            try (InputStream is = conn.getInputStream()) {
                String responseString = ConnectorIOUtil.toString(is, StandardCharsets.UTF_8.name());
                ConnectorHttpClient.Response response = new ConnectorHttpClient.Response(responseCode, responseString, headerFields);

                return Optional.of(response);
            }
        }

        // Retry logic
        if (retries < RETRY_LIMIT && isRateLimitExceeded(conn)) {
            log.debug("Retries: {}", retries);
            waitForRateLimit(conn);
            releaseConnection(conn);

            return Optional.empty();
        } else if (retries < RETRY_LIMIT && responseCode == 401) {
            // compareAndSet clears the context only if it is still the one this request used. A
            // context that another thread has already refreshed is kept.
            context.compareAndSet(authCtx, null);
            log.debug("httpPost() no authorization, re-authing and trying again.");
            releaseConnection(conn);

            return Optional.empty();
        } else {
            throwJsonException(conn);
        }

        // throwJsonException always throws in this class, so this return is reached only if a
        // subclass overrides it without throwing.
        return Optional.empty();
    }

    /**
     * Close the error stream of a connection that will not be read further and disconnect it.
     */
    private static void releaseConnection(final HttpURLConnection conn) {
        // The error stream is opened only so it can be closed. An IOException while closing is
        // logged, and disconnect still runs.
        try (InputStream errorStream = conn.getErrorStream()) {
            // closing the stream is enough, its content is not needed
        } catch (IOException e) {
            log.debug("Closing the error stream failed", e);
        }
        conn.disconnect();
    }

    /**
     * Wait until a new request may be made. This is called before retrying a request that hit the rate limit.
     */
    abstract protected void waitForRateLimit(HttpURLConnection conn) throws InterruptedException;

    /**
     * Hook called after each response code is received, before the response is read. Sub-classes may pause
     * here to avoid hitting the rate limit on later requests.
     */
    protected void sleepToAvoidFutureRateLimit() {}

    /**
     * Return true if the response headers indicate that the rate has been limited.
     */
    protected boolean isRateLimitExceeded(HttpURLConnection conn) throws IOException {
        // With this default, only 401 responses lead to a retry unless a subclass detects rate
        // limiting.
        return false;
    }
}
