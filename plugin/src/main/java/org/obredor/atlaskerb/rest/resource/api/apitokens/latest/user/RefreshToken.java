/*
 * Replaces an API token with a fresh one that keeps the old token's name, description and
 * lifetime. The token value comes from the request or body through Util.extractApiToken and is
 * looked up with findApiToken, and only the owner may refresh it. The old token is deleted only
 * after the new one has been stored. Responses are 400 when no token value is found, 404 when it
 * matches no token, 403 for another user's token, and either 200 with the new token's JSON or 500
 * when creation fails.
 */
package org.obredor.atlaskerb.rest.resource.api.apitokens.latest.user;

import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.obtetro.servlet.http.HttpServletRequestFacade;

import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.obredor.atlaskerb.apitokens.ApiTokenService;
import org.obredor.atlaskerb.rest.resource.api.apitokens.Util;
import org.obredor.atlaskerb.rest.util.ResponseUtils;
import org.obredor.atlaskerb.utils.UserManagerUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RefreshToken {
  private static final Logger log = LoggerFactory.getLogger(RefreshToken.class);

  public static Response run(final HttpServletRequestFacade request,
                             final String body,
                             final UserProfile userProfile,
                             final ApiTokenService apiTokenService,
                             final UserManager userManager) {
    final var maybeTokenValue = Util.extractApiToken(request, body);

    if (maybeTokenValue.isDefined()) {
      final var tokenValue = maybeTokenValue.get();
      final var maybeApiTokenObject = apiTokenService.findApiToken(tokenValue);

      if (maybeApiTokenObject.isDefined()) {
        final var apiTokenObject = maybeApiTokenObject.get();

        final var maybeUsernameInRequest = UserManagerUtils.extractUsername(userProfile);
        // Unlike deletion and expiry checks, there is no system administrator exception here; an
        // absent username also fails contains and gives 403.
        if (!maybeUsernameInRequest.contains(apiTokenObject.getUsername())) {
          log.error("Forbidden: user " + maybeUsernameInRequest.getOrElse("<unknown>")
                    + " tried to refresh other user's API token");
          return Response.status(Response.Status.FORBIDDEN).build();
        }

        final var alias = apiTokenObject.getTokenName();
        final var description = apiTokenObject.getDescription();
        final var validFor = apiTokenObject.getValidFor();

        // The new token is created for the caller, who has just been shown to be the owner. peek
        // runs only on a Right, so if creating the replacement fails, the old token is left in
        // place.
        return apiTokenService.createAndPersistTokenJson(userProfile, alias, description, validFor)
                              .peek(_json -> apiTokenService.delete(apiTokenObject))
                              .peek(_json -> log.info("Successfully refreshed API token with description " + description))
                              .map(json -> Response.ok(json.toString(4), MediaType.APPLICATION_JSON_TYPE).build())
                              .peekLeft(message -> log.error("Failed to create new API token on refresh: " + message))
                              .getOrElse(Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("Could not create API token").build());
      } else {
        final var username = UserManagerUtils.extractUsername(userProfile).getOrElse("<unknown>");
        final var message = "Could not find API token in request for user " + username;
        log.warn(message);
        return ResponseUtils.errorWithMessageInJson(Response.Status.NOT_FOUND, message);
      }
    } else {
      // No token value could be read from either the request or the body, so the response is an
      // empty 400.
      log.error("Could not find API token value in request.");
      return Response.status(Response.Status.BAD_REQUEST).build();
    }
  }
}
