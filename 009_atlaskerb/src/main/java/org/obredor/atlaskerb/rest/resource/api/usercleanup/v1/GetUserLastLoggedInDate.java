/*
 * Returns the last-login time, in milliseconds, of a user named by the username query parameter.
 * doGetKsso wraps run in ResponseUtils.sysadminOnly and a Try. run checks admin rights again,
 * looks the user up through the host app's CrowdService, and hands the result to the host app's
 * getLastLoginMillisFromUserWithAttributes.
 */
package org.obredor.atlaskerb.rest.resource.api.usercleanup.v1;

import com.atlassian.annotations.PublicApi;
import com.atlassian.crowd.embedded.api.UserWithAttributes;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.obtetro.servlet.http.HttpServletRequestFacade;

import io.vavr.control.Try;

import jakarta.inject.Inject;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.obredor.atlaskerb.hostapp.CleanupHostApp;
import org.obredor.atlaskerb.hostapp.CleanupHostAppFactoryV1;
import org.obredor.atlaskerb.rest.util.ResponseUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("get-user-last-logged-in-date")
@PublicApi
public class GetUserLastLoggedInDate {

	private static final Logger log = LoggerFactory.getLogger(GetUserLastLoggedInDate.class);

	UserManager userManager;
	CleanupHostApp hostApp;


	@Inject
	public GetUserLastLoggedInDate(@ComponentImport UserManager userManager, CleanupHostAppFactoryV1 hostAppFactory) {
		this.userManager = userManager;
		this.hostApp = hostAppFactory.getInstance();
	}

	/**
	 * The userManager argument is the field itself, passed through from doGetKsso.
	 */
	private Response run(UserProfile userProfile, UserManager userManager, String username) {
		if (userManager.isSystemAdmin(userProfile.getUserKey())) {

			UserWithAttributes userWithAttributes = hostApp.getCrowdService().getUserWithAttributes(username);
			// An unknown username gives 404 with a plain-text message and a warning in the log,
			// instead of reaching the millisecond lookup with null.
			if (userWithAttributes == null){
				log.warn("The user " + username  + " was not found");
				return Response.status(Response.Status.NOT_FOUND).entity("The user " + username + " was not found").build();
			}
            // The host app's return value becomes the entity directly, without going through
            // JsonWrapper as the other resources do.
            return Response.ok(hostApp.getLastLoginMillisFromUserWithAttributes(userWithAttributes)).build();
		} else {
			// Non-admins get 403 with a JSON error message.
			return ResponseUtils.errorWithMessageInJson(Response.Status.FORBIDDEN, "Missing access privileges");
		}
	}



	@GET
	@Produces({MediaType.APPLICATION_JSON})
	public Response doGetKsso(@Context HttpServletRequestFacade request, @QueryParam("username") String username) {
		return ResponseUtils.sysadminOnly(HttpServletRequestFacade.of(request), userManager).wrap(userProfile ->
				Try.of(() -> run(userProfile, userManager, username))
						.onFailure(e -> log.error("Encountered an exception while atempting to GET cleanup rule. ", e))
						.getOrElse(Response.serverError().build())
		);
	}

}
