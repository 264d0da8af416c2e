/*
 * Lists every stored API token for administrators as JSON indented by four spaces, under the key
 * "allApiTokens". Tokens are fetched, each is converted by Util.apiTokenObjectToJsonV1 with the
 * caller's user key, and the results are gathered into a JSON array. Any exception along the chain
 * is logged and becomes a 500.
 */
package org.obredor.atlaskerb.rest.resource.api.apitokens.v1.admin;

import com.atlassian.sal.api.user.UserProfile;

import io.vavr.collection.List;
import io.vavr.control.Try;

import jakarta.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.obredor.atlaskerb.apitokens.ApiTokenService;
import org.obredor.atlaskerb.rest.resource.api.apitokens.Util;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetTokensAdminV1 {

    private static final Logger log = LoggerFactory.getLogger(GetTokensAdminV1.class);

    public static Response run(ApiTokenService apiTokenService, UserProfile userProfile) {
        return Try.of(() -> List.ofAll(apiTokenService.findAllTokens()))
                .mapTry(apiTokenObjects -> apiTokenObjects.map(apiTokenObject -> Util.apiTokenObjectToJsonV1(apiTokenObject, userProfile.getUserKey())))
                .mapTry(jsonObjects -> {
                    JSONObject json = new JSONObject();
                    // The vavr list becomes a Java list, and its toString text is reparsed as a
                    // JSONArray. This relies on each JSONObject's toString producing JSON text.
                    json.put("allApiTokens", new JSONArray(jsonObjects.toJavaList().toString()));
                    return json;
                })
                .mapTry(json -> Response.ok(json.toString(4)).build())
                .onFailure(e -> log.error("Encountered an error while fetching tokens: ", e))
                .getOrElse(Response.serverError().build());
    }
}
