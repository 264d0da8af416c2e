/*
 * Deletes one API token by ID for a user, allowed only when the caller owns the token or is a
 * system administrator. The token is fetched with ApiTokenService.findTokenById. A miss gives an
 * empty 404, and a token the caller may not touch gives an empty 403. Otherwise the boolean from
 * ApiTokenService.delete picks a 200 or a 400 plain-text message.
 */
package org.obredor.atlaskerb.rest.resource.api.apitokens.v1.user;

import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

import io.vavr.control.Option;

import jakarta.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.apitokens.ApiTokenEntity;
import org.obredor.atlaskerb.apitokens.ApiTokenService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeleteTokenV1 {

    private static final Logger log = LoggerFactory.getLogger(DeleteTokenV1.class);

    public static Response run(String id, UserProfile userProfile, ApiTokenService apiTokenService, UserManager userManager) {
        Option<ApiTokenEntity> maybeApiTokenObject = Option.of(apiTokenService.findTokenById(id));
        if (maybeApiTokenObject.isDefined()) {
            ApiTokenEntity apiTokenObject = maybeApiTokenObject.get();
            // Ownership compares usernames with StringUtils.equals, which is case-sensitive and
            // treats two nulls as equal. The administrator test uses the caller's user key
            // instead.
            if (!StringUtils.equals(apiTokenObject.getUsername(), userProfile.getUsername()) && !userManager.isSystemAdmin(userProfile.getUserKey())) {
                String forbiddenMessage = "Forbidden: not allowed to delete API token";
                log.error(forbiddenMessage);
                return Response.status(Response.Status.FORBIDDEN).build();
            }
            String description = apiTokenObject.getTokenName();
            // The option is defined on this path, so the false fallback never applies here and the
            // outcome is exactly what delete returns.
            boolean deleted = maybeApiTokenObject.map(apiTokenService::delete).getOrElse(false);
            if (deleted) {
                return Response.ok().entity("Successfully deleted API token " + description + " with ID " + apiTokenObject.getID()).build();
            } else {
                String failedDeleteErrorMessage = "Failed to delete API token " + description + " with id " + apiTokenObject.getID();
                log.warn(failedDeleteErrorMessage);
                return Response.status(Response.Status.BAD_REQUEST).entity(failedDeleteErrorMessage).build();
            }
        } else {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
    }
}
