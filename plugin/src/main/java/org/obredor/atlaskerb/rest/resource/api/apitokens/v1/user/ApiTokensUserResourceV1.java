/*
 * Exposes the REST endpoints through which a signed-in user manages API tokens: list, create,
 * refresh, check expiry status and delete. Every handler first runs ResponseUtils.user on the
 * request facade and user manager. Only inside the wrapped lambda does it hand the resolved
 * profile to a per-operation class: GetTokensForUserV1, CreateTokenV1, RefreshTokenV1,
 * GetExpiryStatusV1 or DeleteTokenV1. Every handler except the listing wraps that call in a vavr
 * Try, logs any exception and answers with a 500. The ownership and administrator checks for
 * delete and expiry status live in the delegates, not here.
 */
package org.obredor.atlaskerb.rest.resource.api.apitokens.v1.user;

import com.atlassian.annotations.PublicApi;
import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.obtetro.jsonmapping.JsonMapping;

import io.vavr.control.Option;
import io.vavr.control.Try;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.obredor.atlaskerb.apitokens.ApiTokenService;
import org.obredor.atlaskerb.rest.util.ResponseUtils;
import org.obredor.atlaskerb.utils.HttpUrlUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.obtetro.servlet.http.HttpServletRequestFacade.of;
import static jakarta.ws.rs.core.Response.Status.BAD_REQUEST;
import static jakarta.ws.rs.core.Response.Status.INTERNAL_SERVER_ERROR;
import static org.obredor.atlaskerb.rest.util.ResponseUtils.errorWithMessageInJson;

@Path("user")
@UnrestrictedAccess
@PublicApi
public class ApiTokensUserResourceV1 {

    private final Logger log = LoggerFactory.getLogger(ApiTokensUserResourceV1.class);

    private final UserManager userManager;
    private final ApiTokenService apiTokenService;

    @Inject
    public ApiTokensUserResourceV1(@ComponentImport UserManager userManager, ApiTokenService apiTokenService) {
        this.userManager = userManager;
        this.apiTokenService = apiTokenService;
    }

    @Path("/tokens")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response doGet(@Context HttpServletRequest request) {
        // The listing has no Try wrapper of its own here, unlike the other handlers, so errors
        // from GetTokensForUserV1 are not turned into a 500 at this level.
        return ResponseUtils
                .user(of(request), userManager)
                .wrap(userProfile -> GetTokensForUserV1.run(userProfile, apiTokenService));
    }

    @Path("/tokens")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response doPost(@Context HttpServletRequest request, String body) {
        return ResponseUtils
                .user(of(request), userManager)
                .wrap(userProfile -> {
                    // The body must be non-blank and must parse as JSON. A null or blank body
                    // becomes a failed Try through toTry, and malformed text fails inside
                    // stringAsJson. Both failures are logged and answered with a 400 whose message
                    // carries the failure's text.
                    Try<JSONObject> maybeJson = Option.of(body)
                            .filter(StringUtils::isNotBlank)
                            .toTry()
                            .flatMap(JsonMapping.Write::stringAsJson)
                            .onFailure(throwable -> log.error("Unable to build JSON from request: ", throwable));
                    if (maybeJson.isFailure()) {
                        return errorWithMessageInJson(BAD_REQUEST, "Invalid JSON: " + maybeJson.getCause().getMessage());
                    }
                    // Only exceptions thrown by CreateTokenV1 reach this fallback, which gives a
                    // 500 with a JSON message. Responses that CreateTokenV1 builds itself, such as
                    // its 400, pass through unchanged.
                    return maybeJson
                            .mapTry(json -> CreateTokenV1.run(json, userProfile, this.apiTokenService))
                            .onFailure(throwable -> log.error("Failed to create API token: ", throwable))
                            .getOrElse(errorWithMessageInJson(
                                    INTERNAL_SERVER_ERROR, "Encountered an error while creating API token."
                            ));
                });
    }

    @Path("/refresh")
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response refresh(@Context HttpServletRequest request, String body) {
        return ResponseUtils
                .user(of(request), userManager)
                .wrap(userProfile ->
                        Try.of(() -> RefreshTokenV1.run(of(request), body, userProfile, apiTokenService, userManager))
                                .onFailure(e -> log.error("Experienced a failure during refresh of API token: ", e))
                                .getOrElse(Response.status(Response.Status.INTERNAL_SERVER_ERROR).build())
                );
    }

    @Path("/expiry/status")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response status(@Context HttpServletRequest request, @QueryParam("id") String id) {
        return ResponseUtils
                .user(of(request), userManager)
                .wrap(userProfile -> Try.of(() -> {
                    // Expiry status can be asked for by presenting the token in the Basic Auth
                    // header or by the id query parameter. With neither, a 400 is returned before
                    // delegating, and GetExpiryStatusV1 repeats the same test itself.
                    Option<String> maybeSecret = HttpUrlUtils.extractApiTokenFromBasicAuthHeader(of(request));
                    if (!maybeSecret.isDefined() && id == null) {
                        String message = "API Token was not present in Basic Auth header to check expiry status.";
                        log.debug(message);
                        return errorWithMessageInJson(BAD_REQUEST, message);
                    } else {
                        return GetExpiryStatusV1.run(of(request), id, userProfile, apiTokenService, userManager);
                    }}
                )
                        .onFailure(t -> log.error("Encountered an error while checking token expiry status:  ", t))
                        .getOrElse(() -> Response.serverError().build())
                );
    }

    @Path("/delete/{id}")
    @DELETE
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.TEXT_PLAIN)
    public Response delete(@Context HttpServletRequest request, @PathParam("id") String id) {
        return ResponseUtils
                .user(of(request), userManager)
                .wrap(userProfile ->
                        Try.of(() -> {
                                    // A null id gives a 400 with a JSON message. Otherwise
                                    // DeleteTokenV1 chooses among 200, 400, 403 and 404, and any
                                    // exception it throws is logged and becomes an empty 500.
                                    if (id != null) {
                                        return DeleteTokenV1.run(id, userProfile, apiTokenService, userManager);
                                    } else {
                                        String errorMessage = "Cannot delete API Token without id.";
                                        log.debug(errorMessage);
                                        return errorWithMessageInJson(Response.Status.BAD_REQUEST, errorMessage);
                                    }
                                }
                        ).onFailure(e -> log.error("Encountered an exception while deleting API token. ", e))
                                .getOrElse(Response.serverError().build()));
    }

}
