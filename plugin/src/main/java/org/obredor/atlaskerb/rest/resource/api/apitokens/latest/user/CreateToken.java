/*
 * Creates and stores a new API token for the caller from the parsed request JSON and returns it as
 * the 201 response body. Missing fields fall back to defaults, the lifetime is converted to
 * milliseconds, and the Either returned by ApiTokenService decides between 201 and 400.
 */
package org.obredor.atlaskerb.rest.resource.api.apitokens.latest.user;

import com.atlassian.sal.api.user.UserProfile;

import java.util.concurrent.TimeUnit;

import jakarta.ws.rs.core.Response;

import org.joda.time.LocalDateTime;
import org.json.JSONObject;
import org.obredor.atlaskerb.apitokens.ApiTokenService;
import org.obredor.atlaskerb.utils.DateTimeUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateToken {

  private static final Logger log = LoggerFactory.getLogger(CreateToken.class);

  public static Response run(final JSONObject json,
                             final UserProfile userProfile,
                             final ApiTokenService apiTokenService) {
    // Without tokenName, the name is "api_token_" followed by the current local date-time string.
    final var name = json.optString("tokenName",
                                    "api_token_" + new LocalDateTime());

    final var description = json.optString("description", "");
    final var validForDays = json.optString("validForDays", "30");
    final var isValidForever = json.optBoolean("isValidForever", false);

    // validFor is -1 whenever isValidForever is true, whether or not the days value converts.
    // Otherwise the converted value is used, and if the conversion yields nothing the default is
    // 30 days: 30 × 86,400,000 = 2,592,000,000 ms.
    final var validFor = DateTimeUtil.convertDaysToMillis(validForDays)
                                     .map(milliseconds -> {
                                       // -1 marks a token that never expires
                                       if (isValidForever) {
                                         return -1L;
                                       }
                                       return milliseconds;
                                     })
                                     .getOrElse(isValidForever ? -1L : TimeUnit.DAYS.toMillis(30));

    // A Right holding the token JSON becomes a 201 whose body is that JSON indented by four
    // spaces; a Left is logged and answered with an empty 400.
    return apiTokenService.createAndPersistTokenJson(userProfile, name, description, validFor)
                          .map(tokenJson -> Response.status(Response.Status.CREATED)
                                                    .entity(tokenJson.toString(4))
                                                    .build())
                          .peekLeft(errorMessage -> log.error("Failed to create API token: " + errorMessage))
                          .getOrElse(Response.status(Response.Status.BAD_REQUEST).build());
  }
}
