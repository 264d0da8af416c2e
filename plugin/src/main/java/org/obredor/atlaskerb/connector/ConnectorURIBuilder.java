/*
 * Splits a URI string into a scheme-host-port base, a path and an insertion-ordered map of
 * URL-encoded query parameters, lets callers add more parameters, and puts the parts back together
 * as an absolute URL or a path-only string. The static factory parses the input once. Later
 * queryParam calls add to, or overwrite, the same map that toString reads.
 */
package org.obredor.atlaskerb.connector;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class ConnectorURIBuilder {

    /**
     * LinkedHashMap keeps the rendered query in the order parameters were parsed or added. Putting
     * an encoded key that already exists replaces its value in place.
     */
    private final Map<String, String> queryParams = new LinkedHashMap<>();
    private final String baseUrl;
    private final String path;

    private ConnectorURIBuilder(String baseUrl, String path) {
        this.baseUrl = baseUrl;
        this.path = path;
    }

    public static ConnectorURIBuilder builder(String uri) {
        try {
            URI p = new URI(uri);

            int port = p.getPort();
            String baseUrl = p.getScheme() + "://" + p.getHost();
            if (port > 0) {
                baseUrl = baseUrl + ":" + port;
            }

            // A null or blank path becomes "", so toString never appends the text "null".
            String path = StringUtils.defaultIfBlank(p.getPath(), "");

            ConnectorURIBuilder builder = new ConnectorURIBuilder(baseUrl, path);

            String query = p.getQuery();
            if (query != null) {
                String[] keyValues = query.split("&");
                for (String keyValue : keyValues) {
                    // A bare key such as "flag" has no "=" and gets an empty value, so it is
                    // rendered as "flag=".
                    String[] kv = keyValue.split("=");
                    builder.queryParam(kv[0], kv.length > 1 ? kv[1] : "");
                }
            }

            return builder;

        } catch (URISyntaxException e) {
            // A malformed input string surfaces as an unchecked IllegalArgumentException wrapping
            // the parse error.
            throw new IllegalArgumentException(e);
        }
    }

    public ConnectorURIBuilder queryParam(String key, String value) {
        // The key and the value are both form-encoded before they are stored, so a space becomes
        // "+" and "&" becomes "%26" in the output.
        queryParams.put(encode(key), encode(value));
        return this;
    }

    public String toString(boolean relative) {
        // With relative set to true, only the path and query are returned, e.g. "/api?a=1". When
        // there are no parameters, no "?" is appended.
        String result = relative ? path : this.baseUrl + this.path;
        String queryString = queryParams.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining("&"));
        if (!StringUtils.isBlank(queryString)) {
            result += "?" + queryString;
        }
        return result;
    }

    @Override
    public String toString() {
        return toString(false);
    }

    private String encode(String value) {
        try {
            return URLEncoder.encode(value, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

}
