/*
 * Builds the admin listing of all API tokens as pretty-printed JSON. Lookup, conversion and
 * response building run as one Try chain, so any failure is logged and answered with an empty 500.
 */
package org.obredor.atlaskerb.rest.resource.api.apitokens.latest.admin;

import com.obtetro.ws.rs.core.KssoHttpResponse;

import io.vavr.CheckedFunction0;
import io.vavr.collection.List;
import io.vavr.control.Try;

import org.json.JSONArray;
import org.json.JSONObject;
import org.obredor.atlaskerb.apitokens.ApiTokenEntity;
import org.obredor.atlaskerb.apitokens.ApiTokenService;
import org.obredor.atlaskerb.rest.resource.api.apitokens.Util;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetTokensAdmin {

    private final static Logger log = LoggerFactory.getLogger(GetTokensAdmin.class);

    public static KssoHttpResponse run(final ApiTokenService apiTokenService) {
        return Try.of((CheckedFunction0<List<ApiTokenEntity>>) () -> List.ofAll(apiTokenService.findAllTokens()))
                .mapTry((List<ApiTokenEntity> apiTokenObjects) -> apiTokenObjects.map(Util::apiTokenObjectToJson))
                .mapTry((List<JSONObject> jsonObjects) -> {
                    final JSONObject json = new JSONObject();
                    // The vavr list is converted to a Java list, whose text form is a JSON array
                    // of the token objects, and that text is parsed back into a JSONArray. With no
                    // tokens, allApiTokens is an empty array.
                    json.put("allApiTokens", new JSONArray(jsonObjects.toJavaList().toString()));
                    return json;
                })
                .mapTry(json -> KssoHttpResponse.ok(json.toString(4)).buildKssoHttpResponse())
                .onFailure(e -> log.error("Encountered an error while fetching tokens: ", e))
                .getOrElse(KssoHttpResponse.serverError().buildKssoHttpResponse());
    }
}
