/*
 * Looks up one API token, either by id or by the token value sent in the Basic Auth header, and
 * reports its id, name, description and expiry time as JSON. The caller must own the token or be a
 * system administrator. The remaining lifetime in milliseconds and in days is added only when
 * ApiTokenUtil.Time reports a non-negative value.
 */
package org.obredor.atlaskerb.rest.resource.api.apitokens.latest.user;

import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.obtetro.servlet.http.HttpServletRequestFacade;

import io.vavr.control.Option;

import jakarta.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.obredor.atlaskerb.apitokens.ApiTokenService;
import org.obredor.atlaskerb.apitokens.ApiTokenUtil;
import org.obredor.atlaskerb.rest.util.ResponseUtils;
import org.obredor.atlaskerb.utils.HttpUrlUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetExpiryStatus {
  private static final Logger log = LoggerFactory.getLogger(GetExpiryStatus.class);

  public static Response run(final HttpServletRequestFacade request,
                             final String id,
                             final UserProfile userProfile,
                             final ApiTokenService apiTokenService,
                             final UserManager userManager) {
    final var maybeSecret = HttpUrlUtils.extractApiTokenFromBasicAuthHeader(request);

    if (!maybeSecret.isDefined() && id == null) {
      final var message = "API Token or API token ID was not present in the request to check expiry status.";
      log.debug(message);
      return ResponseUtils.errorWithMessageInJson(Response.Status.BAD_REQUEST, message);
    }

    // The id lookup is tried first, and the header token is used only when that lookup yields
    // null. Because orElse takes an Option that is already built, findReadOnlyApiToken still runs
    // whenever a header secret is present.
    final var maybeApiTokenObject = Option.of(apiTokenService.findTokenById(id)).orElse(
            maybeSecret.flatMap(apiTokenService::findReadOnlyApiToken)
    );

    if (maybeApiTokenObject.isDefined()) {
      final var apiTokenObject = maybeApiTokenObject.get();

      // This uses the same rule as deletion: the request is refused only when the caller is
      // neither the owner nor a system administrator.
      if (!StringUtils.equals(apiTokenObject.getUsername(), userProfile.getUsername())
          && !userManager.isSystemAdmin(userProfile.getUserKey())) {
        log.warn("Forbidden: tried to check status on other user's API token");
        return Response.status(Response.Status.FORBIDDEN).build();
      }

      final var timeUntilExpiryMillis = ApiTokenUtil.Time.calculateTimeUntilExpiry(apiTokenObject);

      final var json = new JSONObject();

      json.put("id", apiTokenObject.getID());
      json.put("tokenName", apiTokenObject.getTokenName());
      json.put("description", apiTokenObject.getDescription());
      json.put("expiresAt", ApiTokenUtil.Time.getExpiryDateTime(apiTokenObject.getCreatedAt(),
                                                                apiTokenObject.getValidFor()));

      // A negative time until expiry leaves out both timeUntilExpiry fields, while expiresAt is
      // still written from createdAt and validFor.
      if (timeUntilExpiryMillis >= 0L) {
        json.put("timeUntilExpiryMillis", timeUntilExpiryMillis);
        json.put("timeUntilExpiryDays", ApiTokenUtil.Time.convertMillisToDays(timeUntilExpiryMillis));
      }
      return Response.ok(json.toString(4)).build();
    } else {
      final var message = "Could not find API token in system to check expiry status";
      log.debug(message);
      return ResponseUtils.errorWithMessageInJson(Response.Status.NOT_FOUND, message);
    }
  }
}
