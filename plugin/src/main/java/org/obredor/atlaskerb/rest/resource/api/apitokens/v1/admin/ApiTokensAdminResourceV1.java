/*
 * Exposes two administrator REST endpoints over API tokens: one lists every token and one deletes
 * a token by ID. Each handler first passes the request facade, user manager and web-sudo manager
 * to ResponseUtils.sysadminOnly. Only inside the wrapped lambda does it delegate to
 * GetTokensAdminV1 or DeleteTokenAdminV1, which look up the tokens and build the response. Web
 * sudo is also demanded by the class-level annotation.
 */
package org.obredor.atlaskerb.rest.resource.api.apitokens.v1.admin;

import com.atlassian.annotations.PublicApi;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.websudo.WebSudoManager;
import com.atlassian.sal.api.websudo.WebSudoRequired;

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

import static com.obtetro.servlet.http.HttpServletRequestFacade.of;
import static org.obredor.atlaskerb.rest.util.ResponseUtils.errorWithMessageInJson;

@WebSudoRequired
@Path("admin")
@PublicApi
public class ApiTokensAdminResourceV1 {

	private final Logger log = LoggerFactory.getLogger(ApiTokensAdminResourceV1.class);

	private final UserManager userManager;
	private final WebSudoManager webSudoManager;
	private final ApiTokenService apiTokenService;

	@Inject
	public ApiTokensAdminResourceV1(@ComponentImport UserManager userManager,
									@ComponentImport WebSudoManager webSudoManager,
									ApiTokenService apiTokenService) {
		this.userManager = userManager;
		this.webSudoManager = webSudoManager;
		this.apiTokenService = apiTokenService;
	}

	@Path("/tokens")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response doGet(@Context HttpServletRequest request) {
		// The caller passed to GetTokensAdminV1 is resolved again from the raw request by the user
		// manager, not taken from the wrapped profile. GetTokensAdminV1 uses that caller's user
		// key when it turns each token into JSON.
		return ResponseUtils
				.sysadminOnly(of(request), userManager, webSudoManager)
				.wrap(userProfile -> GetTokensAdminV1.run(apiTokenService, userManager.getRemoteUser(request)));
	}

	@Path("/delete/{id}")
	@DELETE
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.TEXT_PLAIN)
	public Response delete(@Context HttpServletRequest request, @PathParam("id") String id) {
		// A null ID gets a 400 with a JSON error body and never reaches DeleteTokenAdminV1. Any
		// exception thrown while deleting is logged and turned into a bare 500 through the lazy
		// getOrElse.
		return ResponseUtils
				.sysadminOnly(of(request), userManager, webSudoManager)
				.wrap(userProfile ->
						Try.of(() -> {
									if (id != null) {
										return DeleteTokenAdminV1.run(id, apiTokenService, userManager);
									} else {
										String errorMessage = "Cannot delete API Token without ID.";
										log.debug(errorMessage);
										return errorWithMessageInJson(Response.Status.BAD_REQUEST, errorMessage);
									}
								}
						).onFailure(e -> log.error("Encountered an exception while deleting API token.", e))
								.getOrElse(() -> Response.serverError().build()));
	}
}
