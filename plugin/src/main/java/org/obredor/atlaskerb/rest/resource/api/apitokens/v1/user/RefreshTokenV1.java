/*
 * Replaces a user's API token with a new one that keeps the old name, description and validity
 * period. The token value is read from the request or body. The stored token is looked up and
 * checked to belong to the caller. A new token is then created and persisted, and the old one is
 * deleted only after that succeeds. Failures map to 400 when no value is sent, 404 for an unknown
 * token, 403 for another user's token and 500 when creation fails.
 */
package org.obredor.atlaskerb.rest.resource.api.apitokens.v1.user;

import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.obtetro.servlet.http.HttpServletRequestFacade;

import io.vavr.control.Option;

import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.obredor.atlaskerb.apitokens.ApiTokenEntity;
import org.obredor.atlaskerb.apitokens.ApiTokenService;
import org.obredor.atlaskerb.rest.resource.api.apitokens.Util;
import org.obredor.atlaskerb.rest.util.ResponseUtils;
import org.obredor.atlaskerb.utils.UserManagerUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RefreshTokenV1 {

    private static final Logger log = LoggerFactory.getLogger(RefreshTokenV1.class);

    public static Response run(HttpServletRequestFacade request, String body, UserProfile userProfile, ApiTokenService apiTokenService, UserManager userManager) {

        // Util.extractApiToken is given both the request and the raw body, so it can pick the
        // value from either source.
        Option<String> maybeTokenValue = Util.extractApiToken(request, body);

        if (maybeTokenValue.isEmpty()) {
            log.error("Could not find API token value in request.");
            return Response.status(Response.Status.BAD_REQUEST).build();
        }

        String tokenValue = maybeTokenValue.get();
        Option<ApiTokenEntity> maybeApiTokenObject = apiTokenService.findApiToken(tokenValue);

        if (maybeApiTokenObject.isEmpty()) {
            String username = UserManagerUtils.extractUsername(userProfile).getOrElse("<unknown>");
            String message = "Could not find API token in request for user " + username;
            log.warn(message);
            return ResponseUtils.errorWithMessageInJson(Response.Status.NOT_FOUND, message);
        }

        ApiTokenEntity apiTokenObject = maybeApiTokenObject.get();
        Option<String> maybeUsernameInRequest = UserManagerUtils.extractUsername(userProfile);

        // Option.contains compares with equals, so a profile with no username is refused just like
        // a different username; a user can refresh only tokens stored under their own name.
        if (!maybeUsernameInRequest.contains(apiTokenObject.getUsername())) {
            log.error("Forbidden: user " + maybeUsernameInRequest.getOrElse("<unknown>") + " tried to refresh other user's API token");
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        // Store the properties of the old token before we revoke it below.
        String tokenName = apiTokenObject.getTokenName();
        String description = apiTokenObject.getDescription();
        long validFor = apiTokenObject.getValidFor();

        // The right side of the Either holds the new token's JSON, and the peek steps run only on
        // that side. If creation fails, the old token is never deleted, the left-side message is
        // logged, and the caller gets a 500 with a plain-text body.
        return apiTokenService.createAndPersistTokenJson(userProfile, tokenName, description, validFor)
                .peek(_json -> apiTokenService.delete(apiTokenObject))
                .peek(_json -> log.info("Successfully refreshed API token with description " + description))
                .map(json -> Response.ok(json.toString(4), MediaType.APPLICATION_JSON_TYPE).build())
                .peekLeft(message -> log.error("Failed to create new API token on refresh: " + message))
                .getOrElse(Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("Could not create API token").build());

    }

}
