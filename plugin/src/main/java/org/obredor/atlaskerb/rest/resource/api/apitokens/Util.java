/*
 * Turns stored API token entities into JSON objects for REST responses and pulls an API token out
 * of an incoming request. extractApiToken reads the token from a JSON body field and falls back to
 * the Basic Authentication header. The two converters emit the same timestamp and expiry fields
 * but differ in the description and identity keys they include.
 */
package org.obredor.atlaskerb.rest.resource.api.apitokens;

import com.atlassian.sal.api.user.UserKey;
import com.obtetro.jsonmapping.JsonMapping;
import com.obtetro.servlet.http.HttpServletRequestFacade;

import io.vavr.control.Option;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;
import org.obredor.atlaskerb.apitokens.ApiTokenEntity;
import org.obredor.atlaskerb.apitokens.ApiTokenUtil;
import org.obredor.atlaskerb.utils.HttpUrlUtils;

public class Util {

    /**
     * Check if the API Token is provided either in the JSON body or as username/password
     * in the Basic Authentication header (username/password authentication).
     */
    public static Option<String> extractApiToken(final HttpServletRequestFacade request, String body) {
        // The header value is used when the body is not valid JSON, lacks apiToken, or holds an
        // empty string. The header lookup runs on every call, because orElse receives an Option
        // that is already built.
        return JsonMapping.Write.stringAsJson(body)
                .mapTry(jsonData -> jsonData.optString("apiToken", ""))
                .toOption()
                .filter(s -> s.isEmpty() == false)
                .orElse(HttpUrlUtils.extractApiTokenFromBasicAuthHeader(request));
    }

    /**
     * Convert an apiTokenObject to a JSON object, including the user key if one is given.
     */
    public static JSONObject apiTokenObjectToJsonV1(final ApiTokenEntity apiToken, UserKey userKey) {
        final JSONObject apiTokenObj = new JSONObject();

        apiTokenObj.put("id", apiToken.getID());
        // In this shape the description key carries the token name, whereas apiTokenObjectToJson
        // sends getDescription and tokenName as separate keys.
        apiTokenObj.put("description", apiToken.getTokenName());

        long timeUntilExpiry = ApiTokenUtil.Time.calculateTimeUntilExpiry(apiToken);

        apiTokenObj.put("createdAtMillis", apiToken.getCreatedAt());

        // A new SimpleDateFormat on each call means no formatter is shared between threads; the
        // text uses the JVM default time zone and has no zone suffix.
        apiTokenObj.put("createdAt", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(apiToken.getCreatedAt())));
        apiTokenObj.put("expiresAt", ApiTokenUtil.Time.getExpiryDateTime(apiToken.getCreatedAt(), apiToken.getValidFor()));

        apiTokenObj.put("username", apiToken.getUsername());
        // userKey is written only when a non-null key is passed; otherwise the key is absent
        // rather than null.
        Option.of(userKey)
                .map(UserKey::getStringValue)
                .peek(userKeyString -> apiTokenObj.put("userKey", userKeyString));


        // A negative remaining time leaves out both timeUntilExpiry fields, so clients must handle
        // their absence.
        if (timeUntilExpiry >= 0) {
            apiTokenObj.put("timeUntilExpiryMillis", timeUntilExpiry);
            apiTokenObj.put("timeUntilExpiryDays", ApiTokenUtil.Time.convertMillisToDays(timeUntilExpiry));
        }

        return apiTokenObj;
    }

    /**
     * Convert an apiTokenObject to a JSON object
     */
    public static JSONObject apiTokenObjectToJson(final ApiTokenEntity apiToken) {
        final JSONObject apiTokenObj = new JSONObject();

        apiTokenObj.put("id", apiToken.getID());
        apiTokenObj.put("description", apiToken.getDescription());
        apiTokenObj.put("tokenName", apiToken.getTokenName());

        long timeUntilExpiry = ApiTokenUtil.Time.calculateTimeUntilExpiry(apiToken);

        apiTokenObj.put("createdAtMillis", apiToken.getCreatedAt());

        apiTokenObj.put("createdAt", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(apiToken.getCreatedAt())));
        apiTokenObj.put("expiresAt", ApiTokenUtil.Time.getExpiryDateTime(apiToken.getCreatedAt(), apiToken.getValidFor()));

        apiTokenObj.put("username", apiToken.getUsername());

        if (timeUntilExpiry >= 0) {
            apiTokenObj.put("timeUntilExpiryMillis", timeUntilExpiry);
            apiTokenObj.put("timeUntilExpiryDays", ApiTokenUtil.Time.convertMillisToDays(timeUntilExpiry));
        }

        return apiTokenObj;
    }
}
