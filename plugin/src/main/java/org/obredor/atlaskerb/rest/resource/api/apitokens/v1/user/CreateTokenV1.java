/*
 * Creates an API token for the calling user from a JSON request and returns the stored token as
 * JSON indented by four spaces, with status 201. The description, validity in days and
 * never-expire flag are read with defaults, and the validity is turned into milliseconds.
 * ApiTokenService.createAndPersistTokenJson does the creation; its Left error message is logged
 * and mapped to an empty 400.
 */
package org.obredor.atlaskerb.rest.resource.api.apitokens.v1.user;

import com.atlassian.sal.api.user.UserProfile;

import jakarta.ws.rs.core.Response;

import java.util.concurrent.TimeUnit;

import org.joda.time.LocalDateTime;
import org.json.JSONObject;
import org.obredor.atlaskerb.apitokens.ApiTokenService;
import org.obredor.atlaskerb.utils.DateTimeUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateTokenV1 {

    private static final Logger log = LoggerFactory.getLogger(CreateTokenV1.class);

    public static Response run(JSONObject json, UserProfile userProfile, ApiTokenService apiTokenService) {
        // A missing description falls back to "api_token_" followed by the current local
        // date-time.
        String name = json.optString("description", "api_token_" + LocalDateTime.now());
        // The value is read as a string, so a JSON number such as {"validForDays": 7} arrives as
        // "7" for DateTimeUtil. Seven days is 604,800,000 ms.
        String validForDays = json.optString("validForDays", "30");
        // If validForDays does not convert, the result is the 30-day fallback of 2,592,000,000 ms,
        // or -1 with isValidForever.
        boolean isValidForever = json.optBoolean("isValidForever", false);
        // Validity in milliseconds; -1 means the token never expires
        Long validFor = DateTimeUtil.convertDaysToMillis(validForDays)
                .map(milliseconds -> {
                    // The flag overrides any converted value:
                    // {"validForDays":"10","isValidForever":true} yields -1.
                    if (isValidForever) {
                        return -1L;
                    } else {
                        return milliseconds;
                    }
                })
                .getOrElse(isValidForever ? -1L : TimeUnit.DAYS.toMillis(30));

        return apiTokenService.createAndPersistTokenJson(userProfile, name, "", validFor)
                .map(tokenJson -> Response.status(Response.Status.CREATED).entity(tokenJson.toString(4)).build())
                .peekLeft(errorMessage -> log.error("Failed to create API token: " + errorMessage))
                .getOrElse(Response.status(Response.Status.BAD_REQUEST).build());
    }
}
