/*
 * Reports how long an API token has until it expires, as JSON with its id, description and expiry
 * time. The token is found either from the secret in the request's Basic Auth header through
 * findReadOnlyApiToken, or from the id argument through findTokenById. A caller who neither owns
 * the token nor is a system administrator gets a 403. The remaining time comes from
 * ApiTokenUtil.Time.calculateTimeUntilExpiry, and the millisecond and day fields are added only
 * when that value is zero or more.
 */
package org.obredor.atlaskerb.rest.resource.api.apitokens.v1.user;

import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.obtetro.servlet.http.HttpServletRequestFacade;

import io.vavr.control.Option;

import jakarta.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.obredor.atlaskerb.apitokens.ApiTokenEntity;
import org.obredor.atlaskerb.apitokens.ApiTokenService;
import org.obredor.atlaskerb.apitokens.ApiTokenUtil;
import org.obredor.atlaskerb.utils.HttpUrlUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static jakarta.ws.rs.core.Response.Status.BAD_REQUEST;
import static jakarta.ws.rs.core.Response.Status.NOT_FOUND;
import static org.obredor.atlaskerb.rest.util.ResponseUtils.errorWithMessageInJson;

public class GetExpiryStatusV1 {

    private static final Logger log = LoggerFactory.getLogger(GetExpiryStatusV1.class);

    public static Response run(HttpServletRequestFacade request, String id, UserProfile userProfile, ApiTokenService apiTokenService, UserManager userManager) {
        Option<String> maybeSecret = HttpUrlUtils.extractApiTokenFromBasicAuthHeader(request);
        if (!maybeSecret.isDefined() && id == null) {
            String message = "API Token or API token ID was not present in the request to check expiry status.";
            log.debug(message);
            return errorWithMessageInJson(BAD_REQUEST, message);
        } else {
            // The header secret takes priority: the id result is used only when no secret was sent
            // or the secret matched no token. orElse receives an eagerly built Option, so
            // findTokenById(id) runs before that choice is made.
            Option<ApiTokenEntity> maybeApiTokenObject = maybeSecret.flatMap(apiTokenService::findReadOnlyApiToken).orElse(Option.of(apiTokenService.findTokenById(id)));
            if (maybeApiTokenObject.isDefined()) {
                ApiTokenEntity apiTokenObject = maybeApiTokenObject.get();
                // This is the same rule as deletion: a case-sensitive username match, or system
                // administrator status by user key. Anyone else gets an empty 403 and a warning.
                if (!StringUtils.equals(apiTokenObject.getUsername(), userProfile.getUsername()) && !userManager.isSystemAdmin(userProfile.getUserKey())) {
                    log.warn("Forbidden: tried to check status on other user's API token");
                    return Response.status(Response.Status.FORBIDDEN).build();
                } else {
                    long timeUntilExpiryMillis = ApiTokenUtil.Time.calculateTimeUntilExpiry(apiTokenObject);
                    JSONObject json = new JSONObject();
                    json.put("id", apiTokenObject.getID());
                    json.put("description", apiTokenObject.getTokenName());
                    json.put("expiresAt", ApiTokenUtil.Time.getExpiryDateTime(apiTokenObject.getCreatedAt(), apiTokenObject.getValidFor()));
                    // A negative result leaves out both time-until fields, so the body then
                    // carries only id, description and expiresAt.
                    if (timeUntilExpiryMillis >= 0) {
                        json.put("timeUntilExpiryMillis", timeUntilExpiryMillis);
                        json.put("timeUntilExpiryDays", ApiTokenUtil.Time.convertMillisToDays(timeUntilExpiryMillis));
                    }
                    return Response.ok(json.toString(4)).build();
                }
            } else {
                // Finding no token from either source gives a 404 with a JSON message, which is
                // distinct from the 400 returned when neither source was provided.
                String message = "Could not find API token in system to check expiry status";
                log.debug(message);
                return errorWithMessageInJson(NOT_FOUND, message);
            }
        }
    }
}
