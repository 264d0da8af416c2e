/*
 * Deletes one API token by its string ID and reports the outcome as a plain-text response. It
 * returns 200 with a success sentence, 400 when the service refuses the delete, and 404 when no
 * token has that ID.
 */
package org.obredor.atlaskerb.rest.resource.api.apitokens.latest.admin;

import com.atlassian.sal.api.user.UserManager;
import com.obtetro.ws.rs.core.KssoHttpResponse;

import io.vavr.CheckedFunction0;
import io.vavr.control.Option;
import io.vavr.control.Try;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.apitokens.ApiTokenEntity;
import org.obredor.atlaskerb.apitokens.ApiTokenService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeleteTokenAdmin {

    private final static Logger log = LoggerFactory.getLogger(DeleteTokenAdmin.class);

    public static KssoHttpResponse run(final String id, final ApiTokenService apiTokenService, final UserManager userManager) {
        // A null result from findTokenById becomes an empty Option and leads to the 404 branch.
        final Option<ApiTokenEntity> maybeApiTokenObject = Option.of(apiTokenService.findTokenById(id));

        if (maybeApiTokenObject.isDefined()) {
            final ApiTokenEntity apiTokenObject = maybeApiTokenObject.get();

            final String tokenName = apiTokenObject.getTokenName();
            // A null or blank username appears as <unknown> in both the success and failure
            // messages.
            final String tokenUserName = Option.of(apiTokenObject.getUsername())
                    .filter(StringUtils::isNotBlank)
                    .getOrElse("<unknown>");

            // The Option is always defined here, so getOrElse(false) is never reached and the
            // boolean comes from the service's delete.
            final boolean deleted = maybeApiTokenObject
                    .map(apiTokenService::delete)
                    .getOrElse(false);

            if (deleted) {
                return KssoHttpResponse.ok("Successfully deleted API token " + tokenName + " with ID "
                        + apiTokenObject.getID() + " of user " + tokenUserName)
                        .buildKssoHttpResponse();
            } else {
                final String failedDeleteErrorMessage = "Failed to delete API token " + tokenName + " with ID "
                        + apiTokenObject.getID() + " of user " + tokenUserName;
                log.warn(failedDeleteErrorMessage);

                return KssoHttpResponse.status(KssoHttpResponse.KssoHttpStatus.BAD_REQUEST)
                        .entityKsso(failedDeleteErrorMessage)
                        .buildKssoHttpResponse();
            }

        } else {
            // The ID is parsed only to choose the debug text. For example, 42 logs Could not find
            // token with id 42 to delete., while abc logs Could not find token.; the 404 is
            // returned either way.
            Try.of((CheckedFunction0<Integer>) () -> Integer.parseInt(id))
                    .onSuccess(idInt -> log.debug("Could not find token with id " + idInt + " to delete. "))
                    .onFailure(t -> log.debug("Could not find token."));

            return KssoHttpResponse.status(KssoHttpResponse.KssoHttpStatus.NOT_FOUND).buildKssoHttpResponse();
        }
    }
}
