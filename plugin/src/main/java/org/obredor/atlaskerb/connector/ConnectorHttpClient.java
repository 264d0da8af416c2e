/*
 * Types shared by connector HTTP clients. Response carries the status code, body text and header
 * map, and parses the body as a JSON object or array on demand. If parsing fails it logs the
 * status, Content-Type and a body excerpt, then rethrows. PostRequest describes a request's URL,
 * media types and body, and JsonPostRequest sends a JSONObject as application/json. AuthContext
 * holds fixed headers and applies them to each connection it opens.
 */
package org.obredor.atlaskerb.connector;

import com.atlassian.json.jsonorg.JSONArray;
import com.atlassian.json.jsonorg.JSONException;
import com.atlassian.json.jsonorg.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Interface to the HTTP layer (and API retry) for configured connectors.
 */
public interface ConnectorHttpClient
{
    /**
     * An HTTP response with its body as a string.
     */
    class Response  {
        private static final Logger log = LoggerFactory.getLogger(Response.class);
        private final int responseCode;
        private final String responseString;
        private final Map<String, List<String>> headerFields;

        public Response(int responseCode, String responseString, Map<String, List<String>> headerFields)
        {
            this.responseCode = responseCode;
            this.responseString = responseString;
            this.headerFields = headerFields;
        }

        public int getResponseCode() {
            return responseCode;
        }

        public Map<String, List<String>> getHeaderFields() {
            return headerFields;
        }

        /**
         * Return this response body as a JSONArray. Throws an exception if it is not
         * JSONArray. Any non-JSON body is logged (including the Content-Type header) before the
         * exception is re-thrown.
         */
        public JSONArray getAsJSONArray() {
            try {
                // The JSONException is rethrown after logging, so callers still see the parse
                // failure.
                return new JSONArray(responseString);
            } catch (JSONException e) {
                logUnparseableBody("array");
                throw e;
            }
        }

        /**
         * Return this response body as a JSONObject. Same logging behaviour as
         * {@link #getAsJSONArray()}.
         */
        public JSONObject getAsJSONObject() {
            try {
                return new JSONObject(responseString);
            } catch (JSONException e) {
                logUnparseableBody("object");
                throw e;
            }
        }

        /**
         * Header names are compared without regard to case because servers may send "Content-Type"
         * in any casing. A null map key never matches. If several keys match, the last one wins,
         * and only its first value is logged.
         */
        private void logUnparseableBody(String expected) {
            String contentType = null;

            if (headerFields != null) {
                for (Map.Entry<String, List<String>> header : headerFields.entrySet()) {
                    // Keys with a null or empty value list are skipped, leaving the content type
                    // null when no usable header exists.
                    if ("content-type".equalsIgnoreCase(header.getKey()) && header.getValue() != null && !header.getValue().isEmpty()) {
                        contentType = header.getValue().get(0);
                    }
                }
            }

            log.warn("Expected a JSON {}, got HTTP {}, Content-Type: {}, body: {}",
                    expected,
                    responseCode,
                    contentType,
                    ConnectorIOUtil.excerpt(responseString)
            );
        }
    }

    /**
     * POST request.
     */
    interface PostRequest {
        String getUrl();
        String getAcceptType();
        String getContentType();
        String getPostBody();
    }

    /**
     * Implement a PostRequest using a JSONObject to get the body.
     */
    class JsonPostRequest implements PostRequest {
        private final String url;
        private final JSONObject object;

        public JsonPostRequest(final String url, JSONObject object)
        {
            this.url = url;
            this.object = object;
        }

        @Override
        public String getUrl() {
            return url;
        }

        @Override
        public String getAcceptType() {
            return "application/json";
        }

        @Override
        public String getContentType() {
            return "application/json";
        }

        @Override
        public String getPostBody()
        {
            // The JSON text is produced again each time this is called, including on every retry.
            return this.object.toString();
        }
    }

    /**
     * Authorization context for a connector.
     */
    class AuthContext
    {
        private final Map<String, String> headers;

        public AuthContext(Map<String, String> headers)
        {
            this.headers = headers;
        }

        /**
         * Every stored header is set as a request property on the new connection, which also
         * receives the default timeouts.
         */
        public HttpURLConnection openConnection(String url) throws IOException
        {
            HttpURLConnection conn = ConnectorIOUtil.openConnection(url);
            headers.forEach(conn::setRequestProperty);
            return conn;
        }
    }



}
