/*
 * Serves the REST endpoints through which the calling user lists, creates, refreshes, checks the
 * expiry of and deletes API tokens. Each handler passes the request and the UserManager to
 * ResponseUtils.user and hands wrap a lambda that receives the caller's UserProfile and returns
 * the Response. The lambdas are cast to an intersection with Serializable so they are
 * serializable. The work happens in the helper classes CreateToken, GetTokensForUser,
 * RefreshToken, GetExpiryStatus and DeleteToken, which share the injected ApiTokenService. Except
 * for doGet, which relies on GetTokensForUser's own Try, each handler catches exceptions from its
 * helper in a vavr Try, logs them and answers with a 500 response.
 */
package org.obredor.atlaskerb.rest.resource.api.apitokens.latest.user;

import static com.obtetro.servlet.http.HttpServletRequestFacade.of;

import com.atlassian.annotations.PublicApi;
import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.obtetro.jsonmapping.JsonMapping;

import io.vavr.CheckedFunction0;
import io.vavr.CheckedFunction1;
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

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.obredor.atlaskerb.apitokens.ApiTokenService;
import org.obredor.atlaskerb.rest.util.ResponseUtils;
import org.obredor.atlaskerb.utils.HttpUrlUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Paths below are relative to "user", giving user/tokens (GET to list, POST to create),
 * user/refresh, user/expiry/status and user/delete/{id}.
 */
@Path("user")
@UnrestrictedAccess
@PublicApi
public class ApiTokensUserResource {

  private final Logger log = LoggerFactory.getLogger(ApiTokensUserResource.class);

  private final UserManager userManager;
  private final ApiTokenService apiTokenService;

  @Inject
  public ApiTokensUserResource(@ComponentImport final UserManager userManager, final ApiTokenService apiTokenService) {
    this.userManager = userManager;
    this.apiTokenService = apiTokenService;
  }

  @Path("/tokens")
  @GET
  @Produces({MediaType.APPLICATION_JSON})
  public Response doGet(@Context final HttpServletRequest request) {
    // GetTokensForUser builds the JSON array and does its own error handling, so no Try is added
    // here.
    return ResponseUtils.user(of(request), userManager)
                        .wrap((CheckedFunction1<UserProfile, Response> & Serializable) userProfile ->
                                GetTokensForUser.run(userProfile, apiTokenService));
  }

  @Path("/tokens")
  @POST
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public Response doPost(@Context final HttpServletRequest request, final String body) {
    return ResponseUtils.user(of(request), userManager)
                        .wrap((CheckedFunction1<UserProfile, Response> & Serializable) userProfile -> {
                          // A null or blank body becomes an empty Option, and toTry turns that
                          // into a Failure, so it takes the same 400 path as unparsable JSON; only
                          // a non-blank body reaches JsonMapping.Write::stringAsJson.
                          final var maybeJson = Option.of(body)
                                                      .filter(StringUtils::isNotBlank)
                                                      .toTry()
                                                      .flatMap(
                                                              JsonMapping.Write::stringAsJson)
                                                      .onFailure(throwable -> log.error("Unable to build JSON from request: ", throwable));

                          // Example: an empty body gives a 400 whose message is "Invalid JSON: "
                          // followed by the message of the Failure's cause.
                          if (maybeJson.isFailure()) {
                            return ResponseUtils.errorWithMessageInJson(Response.Status.BAD_REQUEST,
                                                                        "Invalid JSON: " + maybeJson.getCause().getMessage());
                          } else {
                            // CreateToken picks the status itself (201 or 400); only an exception
                            // thrown inside it is logged and replaced with a 500 carrying a fixed
                            // message.
                            return maybeJson.mapTry((CheckedFunction1<JSONObject, Response> & Serializable) json ->
                                                            CreateToken.run(json, userProfile, apiTokenService)
                                           )
                                            .onFailure(throwable -> log.error("Failed to create API token: ", throwable))
                                            .getOrElse(ResponseUtils.errorWithMessageInJson(Response.Status.INTERNAL_SERVER_ERROR,
                                                                                            "Encountered an error while creating API token."));
                          }
                        });
  }

  @Path("/refresh")
  @PUT
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public Response refresh(@Context final HttpServletRequest request, final String body) {
    // RefreshToken reads the token value from the request and body; any exception it throws is
    // logged and becomes a 500 response with no body.
    return ResponseUtils.user(of(request), userManager)
                        .wrap((CheckedFunction1<UserProfile, Response> & Serializable) userProfile ->
                                      Try.of((CheckedFunction0<Response> & Serializable) () ->
                                              RefreshToken.run(of(request), body, userProfile, apiTokenService, userManager))
                                         .onFailure(t -> log.error("Experienced a failure during refresh of API token: ", t))
                                         .getOrElse(Response.status(Response.Status.INTERNAL_SERVER_ERROR).build()));
  }

  @Path("/expiry/status")
  @GET
  @Produces({MediaType.APPLICATION_JSON})
  public Response status(@Context final HttpServletRequest request, @QueryParam("id") final String id) {
    return ResponseUtils.user(of(request), userManager)
                        .wrap((CheckedFunction1<UserProfile, Response> & Serializable) userProfile ->
                                Try.of((CheckedFunction0<Response> & Serializable) () -> {
                                     // The caller must send either a token in the Basic Auth
                                     // header or an id query parameter; with neither, the request
                                     // stops here with 400 before GetExpiryStatus is called.
                                     final var maybeSecret = HttpUrlUtils.extractApiTokenFromBasicAuthHeader(of(request));

                                     if (!maybeSecret.isDefined() && id == null) {
                                       final var message = "API Token was not present in Basic Auth header to check expiry status.";
                                       log.debug(message);
                                       return ResponseUtils.errorWithMessageInJson(Response.Status.BAD_REQUEST, message);
                                     }

                                     // GetExpiryStatus receives the raw id, which is null when
                                     // only the header token was sent, and reads the header token
                                     // again itself.
                                     return GetExpiryStatus.run(of(request), id, userProfile, apiTokenService, userManager);
                                   })
                                  .onFailure(t -> log.error("Encountered an error while checking token expiry status:  ", t))
                                  .getOrElse(() -> Response.serverError().build()));
  }

  @Path("/delete/{id}")
  @DELETE
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.TEXT_PLAIN)
  public Response delete(@Context final HttpServletRequest request, @PathParam("id") final String id) {
    return ResponseUtils.user(of(request), userManager)
                        .wrap((CheckedFunction1<UserProfile, Response> & Serializable) userProfile ->
                                Try.of((CheckedFunction0<Response> & Serializable) () -> {
                                     // A null id is answered with 400 and a JSON message;
                                     // otherwise DeleteToken does the lookup, the ownership check
                                     // and the removal.
                                     if (id != null) {
                                       return DeleteToken.run(id, userProfile, apiTokenService, userManager);
                                     } else {
                                       final var errorMessage = "Cannot delete API Token without id.";
                                       log.debug(errorMessage);
                                       return ResponseUtils.errorWithMessageInJson(Response.Status.BAD_REQUEST, errorMessage);
                                     }
                                   })
                                  .onFailure(t -> log.error("Encountered an exception while deleting API token. ", t))
                                  .getOrElse(Response.serverError().build()));
  }
}
