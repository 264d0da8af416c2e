/*
 * Exposes two admin REST endpoints under admin: one lists every API token and one deletes a token
 * by ID. Both pass the request, UserManager and WebSudoManager to ResponseUtils.sysadminOnly and
 * hand their work to its wrap as a lambda. Listing is delegated to GetTokensAdmin and deletion to
 * DeleteTokenAdmin, and both use the injected ApiTokenService.
 */
package org.obredor.atlaskerb.rest.resource.api.apitokens.latest.admin;

import com.atlassian.annotations.PublicApi;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.sal.api.websudo.WebSudoManager;
import com.atlassian.sal.api.websudo.WebSudoRequired;
import com.obtetro.servlet.http.HttpServletRequestFacade;

import io.vavr.CheckedFunction0;
import io.vavr.CheckedFunction1;
import io.vavr.control.Try;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.obredor.atlaskerb.apitokens.ApiTokenService;
import org.obredor.atlaskerb.rest.util.ResponseUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The SAL annotation makes every endpoint in this class require an active WebSudo session.
 */
@WebSudoRequired
@Path("admin")
@PublicApi
public class ApiTokensAdminResource {

    private final Logger log = LoggerFactory.getLogger(ApiTokensAdminResource.class);
    private final UserManager userManager;
    private final WebSudoManager webSudoManager;
    private final ApiTokenService apiTokenService;

    @Inject
    public ApiTokensAdminResource(@ComponentImport UserManager userManager,
                                  @ComponentImport WebSudoManager webSudoManager,
                                  ApiTokenService apiTokenService) {

        this.userManager = userManager;
        this.webSudoManager = webSudoManager;
        this.apiTokenService = apiTokenService;
    }

    @GET
    @Path("/tokens")
    @Produces({MediaType.APPLICATION_JSON})
    public Response doGet(@Context HttpServletRequest request) {
        // The user profile given to the lambda is not used, so the listing is the same whoever
        // asks.
        return ResponseUtils.sysadminOnly(HttpServletRequestFacade.of(request), userManager, webSudoManager)
                .wrap(userProfile ->
                        GetTokensAdmin.run(apiTokenService));
    }


    @DELETE
    @Path("/delete/{id}")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.TEXT_PLAIN})
    public Response delete(@Context HttpServletRequest request, @PathParam("id") String id) {

        return ResponseUtils
                .sysadminOnly(HttpServletRequestFacade.of(request), userManager, webSudoManager)
                .wrap(((CheckedFunction1<UserProfile, Response>) userProfile ->
                        Try.of((CheckedFunction0<Response>) () -> {
                                // A null ID gets a 400 response with a JSON error body and a debug
                                // log entry, and never reaches the service.
                                if (id != null) {
                                    return DeleteTokenAdmin.run(id, apiTokenService, userManager);
                                } else {
                                    final String errorMessage = "Cannot delete API Token without ID.";
                                    log.debug(errorMessage);
                                    return ResponseUtils.errorWithMessageInJson(Response.Status.BAD_REQUEST, "Cannot delete API Token without ID.");
                                }
                            })
                            .onFailure((Throwable e) -> log.error("Encountered an exception while deleting API token.", e))
                            .getOrElse(() -> Response.serverError().build())
                ));
    }
}
