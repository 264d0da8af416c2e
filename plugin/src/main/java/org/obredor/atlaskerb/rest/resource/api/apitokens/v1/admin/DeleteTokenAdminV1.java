/*
 * Deletes an API token by ID for an administrator and reports the outcome as plain text; it does
 * not check who owns the token. The token is looked up with ApiTokenService.findTokenById. A hit
 * is passed to ApiTokenService.delete, whose boolean result picks a 200 success message or a 400
 * failure message. A miss gives a 404 with no body.
 */
package org.obredor.atlaskerb.rest.resource.api.apitokens.v1.admin;

import com.atlassian.sal.api.user.UserManager;

import io.vavr.control.Option;
import io.vavr.control.Try;

import jakarta.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.apitokens.ApiTokenEntity;
import org.obredor.atlaskerb.apitokens.ApiTokenService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeleteTokenAdminV1 {

    private static final Logger log = LoggerFactory.getLogger(DeleteTokenAdminV1.class);

    public static Response run(String id, ApiTokenService apiTokenService, UserManager userManager) {
        Option<ApiTokenEntity> maybeApiTokenObject = Option.of(apiTokenService.findTokenById(id));
        if (maybeApiTokenObject.isDefined()) {
            ApiTokenEntity apiTokenObject = maybeApiTokenObject.get();
            String description = apiTokenObject.getTokenName();
            // A null or blank owner is shown as "<unknown>", so a token whose username is "  "
            // reports "of user <unknown>".
            String tokenUserName = Option.of(apiTokenObject.getUsername()).filter(StringUtils::isNotBlank).getOrElse("<unknown>");
            // The option is already known to be defined here, so the result is whatever delete
            // returns; the false fallback covers only an empty option.
            boolean deleted = maybeApiTokenObject.map(apiTokenService::delete).getOrElse(false);
            if (deleted) {
                return Response.ok().entity("Successfully deleted API token " + description + " with ID " + apiTokenObject.getID() + " of user " + tokenUserName).build();
            } else {
                String failedDeleteErrorMessage = "Failed to delete API token " + description + " with ID " + apiTokenObject.getID() + " of user " + tokenUserName;
                log.warn(failedDeleteErrorMessage);
                return Response.status(Response.Status.BAD_REQUEST).entity(failedDeleteErrorMessage).build();
            }
        } else { // Not found in the database; the debug log includes the ID only if it is numeric.
            // For example, ID "42" logs "Could not find token with id 42", while "abc" fails to
            // parse and logs the generic line. Both end in the same empty 404.
            Try.of(() -> Integer.parseInt(id))
                    .onSuccess(idInt -> {
                        log.debug("Could not find token with id " + idInt + " to delete. ");
                    })
                    .onFailure(_t -> {
                        log.debug("Could not find token.");
                    });
            return Response.status(Response.Status.NOT_FOUND).build();
        }
    }
}
