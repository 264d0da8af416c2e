/*
 * Returns the caller's API tokens as a pretty-printed JSON array. The username is taken from the
 * profile, the tokens are fetched from ApiTokenService, and each one is converted with
 * Util.apiTokenObjectToJson inside one Try chain. A missing username or an exception at any step
 * ends in a logged 500 response with no body.
 */
package org.obredor.atlaskerb.rest.resource.api.apitokens.latest.user;

import com.atlassian.sal.api.user.UserProfile;

import io.vavr.CheckedFunction1;
import io.vavr.collection.List;

import jakarta.ws.rs.core.Response;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.obredor.atlaskerb.apitokens.ApiTokenEntity;
import org.obredor.atlaskerb.apitokens.ApiTokenService;
import org.obredor.atlaskerb.rest.resource.api.apitokens.Util;
import org.obredor.atlaskerb.utils.UserManagerUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetTokensForUser {

  private static final Logger log = LoggerFactory.getLogger(GetTokensForUser.class);


  public static Response run(final UserProfile userProfile, final ApiTokenService apiTokenService) {
    final var maybeUsername = UserManagerUtils.extractUsername(userProfile);

    // An absent username makes toTry produce a Failure, which skips every mapTry below and falls
    // through to the 500.
    return maybeUsername.toTry()
                        .mapTry((CheckedFunction1<String, List<ApiTokenEntity>> & Serializable) username ->
                                        List.ofAll(apiTokenService.findTokensByUsername(username))
                                )
                        .mapTry((CheckedFunction1<List<ApiTokenEntity>, List<JSONObject>> & Serializable) apiTokens ->
                                        apiTokens.map(Util::apiTokenObjectToJson)
                               )
                        .mapTry((CheckedFunction1<List<JSONObject>, JSONArray> & Serializable) jsonObjects -> {
                                  // The object that wraps the tokens under "apiTokens" feeds only
                                  // the debug log; the response body is the bare array returned
                                  // below.
                                  final var json = new JSONObject();

                                  json.put("apiTokens", jsonObjects);

                                  log.debug("Available API tokens for user {}: {}",
                                            maybeUsername.getOrElse("<unknown>"),
                                            json.toString(4));

                                  // The array is rebuilt by parsing the string form of the Java
                                  // list, whose elements print as JSON text; a user with no tokens
                                  // gets [].
                                  return new JSONArray(jsonObjects.toJavaList().toString());
                                }
                               )
                        .mapTry((CheckedFunction1<JSONArray, Response> & Serializable) jsonArray ->
                                Response.ok(jsonArray.toString(4)).build())
                        .onFailure(e -> log.error("Encountered an error while fetching KSSO API tokens: ", e))
                        .getOrElse(Response.serverError().build());
  }
}
