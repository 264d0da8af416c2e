/*
 * Deletes one API token by id after checking that the caller owns it or is a system administrator.
 * It answers 404 when no token has that id, 403 when the caller may not delete it, 200 with a text
 * message on success, and 400 when the service reports that the delete failed.
 */
package org.obredor.atlaskerb.rest.resource.api.apitokens.latest.user;

import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

import io.vavr.control.Option;

import jakarta.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.apitokens.ApiTokenService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeleteToken {

  private static final Logger log = LoggerFactory.getLogger(DeleteToken.class);

  public static Response run(final String id,
                             final UserProfile userProfile,
                             final ApiTokenService apiTokenService,
                             final UserManager userManager) {
    // A null result from findTokenById becomes an empty Option and leads to the 404 branch.
    final var maybeApiTokenObject = Option.of(apiTokenService.findTokenById(id));

    if (maybeApiTokenObject.isDefined()) {
      final var apiTokenObject = maybeApiTokenObject.get();

      // The request is refused only when both conditions hold, so a system administrator may
      // delete any user's token.
      if (!StringUtils.equals(apiTokenObject.getUsername(), userProfile.getUsername())
          && !userManager.isSystemAdmin(userProfile.getUserKey())) {
        final var forbiddenMessage = "Forbidden: not allowed to delete API token";
        log.error(forbiddenMessage);
        return Response.status(Response.Status.FORBIDDEN).build();
      }

      final var tokenName = apiTokenObject.getTokenName();
      // The Option is defined here, so this is the boolean returned by apiTokenService.delete.
      final var deleted = maybeApiTokenObject.map(apiTokenService::delete).getOrElse(false);

      if (deleted) {
        return Response.ok("Successfully deleted API token " + tokenName + " with ID " + apiTokenObject.getID()).build();
      } else {
        final var failedDeleteErrorMessage = "Failed to delete API token " + tokenName + " with id " + apiTokenObject.getID();
        log.warn(failedDeleteErrorMessage);
        return Response.status(Response.Status.BAD_REQUEST).entity(failedDeleteErrorMessage).build();
      }
    } else {
      return Response.status(Response.Status.NOT_FOUND).build();
    }
  }
}
