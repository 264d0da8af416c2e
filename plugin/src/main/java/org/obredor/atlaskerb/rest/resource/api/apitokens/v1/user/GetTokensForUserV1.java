/*
 * Returns the calling user's API tokens as a pretty-printed JSON array. The username from the
 * profile feeds a chain of vavr Try steps: find the tokens, turn each into a v1 JSON object tagged
 * with the profile's user key, log them, then build a 200 response. Any failing step ends in a
 * logged error and an empty 500.
 */
package org.obredor.atlaskerb.rest.resource.api.apitokens.v1.user;

import com.atlassian.sal.api.user.UserProfile;

import io.vavr.collection.List;
import io.vavr.control.Option;

import jakarta.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.obredor.atlaskerb.apitokens.ApiTokenService;
import org.obredor.atlaskerb.rest.resource.api.apitokens.Util;
import org.obredor.atlaskerb.utils.UserManagerUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetTokensForUserV1 {

    private static final Logger log = LoggerFactory.getLogger(GetTokensForUserV1.class);

    public static Response run(UserProfile userProfile, ApiTokenService apiTokenService) {
        Option<String> maybeUsername = UserManagerUtils.extractUsername(userProfile);

        // An empty Option becomes a failed Try here, so a profile with no username skips every
        // mapTry step and falls through to the 500 fallback.
        return maybeUsername.toTry()
                .mapTry(username -> List.ofAll(apiTokenService.findTokensByUsername(username)))
                .mapTry(apiTokens -> apiTokens.map(apiToken -> Util.apiTokenObjectToJsonV1(apiToken, userProfile.getUserKey())))
                .mapTry(jsonObjects -> {
                    // This wrapper object only feeds the debug log line below.
                    var json = new JSONObject();
                    json.put("apiTokens", jsonObjects);
                    log.debug("Available API tokens for user {}: {}", maybeUsername.getOrElse("<unknown>"), json.toString(4));

                    // The response body is a bare array, not the wrapper object; it is parsed from
                    // the string form of the Java list of token objects.
                    return new JSONArray(jsonObjects.toJavaList().toString());
                })
                .mapTry(json -> Response.ok(json.toString(4)).build())
                .onFailure(e -> log.error("Encountered an error while fetching KSSO API tokens: ", e))
                .getOrElse(Response.serverError().build());
    }
}
