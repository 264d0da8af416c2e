/*
 * Sets the stored execute status of user cleanup or JSM cleanup back to NOT_RUN when it receives a
 * POST. doPostKsso routes the call through ResponseUtils.sysadminOnly and a Try. run reads the
 * mode from the JSON body, checks admin rights again, reads the current status and writes NOT_RUN
 * only if the status differs, then answers 200 with no body.
 */
package org.obredor.atlaskerb.rest.resource.api.usercleanup.v1;

import com.atlassian.annotations.PublicApi;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.obtetro.servlet.http.HttpServletRequestFacade;

import io.vavr.control.Try;

import jakarta.inject.Inject;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.obredor.atlaskerb.hostapp.CleanupHostApp;
import org.obredor.atlaskerb.hostapp.CleanupHostAppFactoryV1;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.utils.CleanupMode;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.v1.jsoncreatorclasses.CleanupModeJson;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.v1.jsoncreatorclasses.UserCleanupResultV1;
import org.obredor.atlaskerb.rest.util.ResponseUtils;
import org.obredor.atlaskerb.usercleanup.CleanupStatus;
import org.obredor.atlaskerb.utils.JsonWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("reset-execute-status")
@PublicApi
public class ResetExecuteStatus {

	private static final Logger log = LoggerFactory.getLogger(ResetExecuteStatus.class);

	UserManager userManager;
	CleanupHostApp<UserCleanupResultV1> hostApp;
	JsonWrapper jsonWrapper;

	@Inject
	public ResetExecuteStatus(@ComponentImport UserManager userManager, CleanupHostAppFactoryV1 hostAppFactory, JsonWrapper jsonWrapper) {

		this.userManager = userManager;
		this.hostApp = hostAppFactory.getInstance();
		this.jsonWrapper = jsonWrapper;

	}

	/**
	 * USERS maps to the user-cleanup status, and every other mode, JSM included, falls through to
	 * the JSM status.
	 */
	private CleanupStatus getExecuteStatus(CleanupMode cleanupMode) {

			// A null cleanupMode throws NullPointerException here, which doPostKsso turns into
			// 500.
			if (cleanupMode.equals(CleanupMode.USERS)) {
				return hostApp.getUserCleanupExecuteStatus();
			}
			return hostApp.getJsmCleanupExecuteStatus();
	}

	/**
	 * Uses the same USERS-versus-other split as getExecuteStatus, so a read and its reset always
	 * touch the same status.
	 */
	private void resetExecuteStatus(CleanupMode cleanupMode) {
		if (cleanupMode.equals(CleanupMode.USERS)) {
			hostApp.setUserCleanupExecuteStatus(CleanupStatus.NOT_RUN);
		} else {
			hostApp.setJsmCleanupExecuteStatus(CleanupStatus.NOT_RUN);
		}
	}

	private Response run(UserProfile userProfile, UserManager userManager, CleanupModeJson cleanupModeJson ) {

		// The mode is read before the admin check, so a null body object throws even for a
		// non-admin and ends as 500 rather than 403.
		final CleanupMode cleanupMode = cleanupModeJson.getCleanupMode();

		if (userManager.isSystemAdmin(userProfile.getUserKey())) {

			final CleanupStatus cleanupExecuteStatus = getExecuteStatus(cleanupMode);

			// The write is skipped when the status is already NOT_RUN. Either way the caller gets
			// 200, so calling it again has no further effect.
			if (cleanupExecuteStatus != CleanupStatus.NOT_RUN) {
				resetExecuteStatus(cleanupMode);
			}

			return Response.ok().build();
		} else {
			// Non-admins get 403 with a JSON message, and no status is changed.
			return ResponseUtils.errorWithMessageInJson(Response.Status.FORBIDDEN, "Missing access privileges");
		}
	}

	@POST
	@Produces({MediaType.APPLICATION_JSON})
	public Response doPostKsso(@Context HttpServletRequestFacade request, CleanupModeJson cleanupModeJson)
	{
		return ResponseUtils.sysadminOnly(HttpServletRequestFacade.of(request), userManager).wrap(userProfile ->
				Try.of(() -> run(userProfile, userManager, cleanupModeJson))
						.onFailure(e -> log.error("Encountered an exception while attempting to reset cleanup execution status. ", e))
						.getOrElse(Response.serverError().build())
		);
	}

}
