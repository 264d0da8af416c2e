/*
 * Answers a POST with a JSON body by reporting the execute status of either user cleanup or JSM
 * cleanup. The report also carries recent cleanup log entries and the last run id. doGetKsso wraps
 * run in ResponseUtils.sysadminOnly and a Try. run picks the JSM or user sources from the body's
 * flag, asks InactiveUserCleanerV1 for log entries, and packs everything into a
 * CleanupExecuteStatus that JsonWrapper serializes. hostApp arrives only through setter injection,
 * while the cleaner can arrive through both the constructor and its setter.
 */
package org.obredor.atlaskerb.rest.resource.api.usercleanup.v1;

import com.atlassian.annotations.PublicApi;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.obtetro.servlet.http.HttpServletRequestFacade;

import io.vavr.control.Try;

import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.obredor.atlaskerb.hostapp.CleanupHostApp;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.v1.jsoncreatorclasses.CleanupExecuteStatus;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.v1.jsoncreatorclasses.CleanupExecuteStatusAttributes;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.v1.jsoncreatorclasses.CleanupLogAttributes;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.v1.jsoncreatorclasses.UserCleanupResultV1;
import org.obredor.atlaskerb.rest.util.ResponseUtils;
import org.obredor.atlaskerb.usercleanup.CleanupStatus;
import org.obredor.atlaskerb.usercleanup.v1.InactiveUserCleanerV1;
import org.obredor.atlaskerb.utils.JsonWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@Path("get-cleanup-status")
@PublicApi
public class GetExecutionStatus {

	private static final Logger log = LoggerFactory.getLogger(GetExecutionStatus.class);

	UserManager userManager;
	/**
	 * Assigned only by setHostApp; the constructor leaves it unset, so run depends on that setter
	 * having been called.
	 */
	CleanupHostApp<UserCleanupResultV1> hostApp;
	JsonWrapper jsonWrapper;
	private InactiveUserCleanerV1 inactiveUserCleaner;

	@Autowired
	public void setHostApp(CleanupHostApp<UserCleanupResultV1> cleanupHostApp)
	{
		this.hostApp = cleanupHostApp;
	}

	@Autowired
	@Inject
	public void setInactiveUserCleaner(InactiveUserCleanerV1 inactiveUserCleaner) {
		this.inactiveUserCleaner = inactiveUserCleaner;
	}


	@Inject
	public GetExecutionStatus(@ComponentImport UserManager userManager, JsonWrapper jsonWrapper, InactiveUserCleanerV1 inactiveUserCleaner) {

		this.userManager = userManager;
		this.jsonWrapper = jsonWrapper;
		this.inactiveUserCleaner = inactiveUserCleaner;


	}

	private Response run(UserProfile userProfile, UserManager userManager, CleanupExecuteStatusAttributes executeStatusAttributes ) {

		// Admin rights are checked again here; non-admins get 403 with a JSON message.
		if (userManager.isSystemAdmin(userProfile.getUserKey())) {

			boolean isJsmCleanup = executeStatusAttributes.getJsmCleanup();

			CleanupStatus cleanupExecuteStatus;

			// This flag picks both the status here and the last run id below, so the two always
			// describe the same mode.
			if (isJsmCleanup) {
				cleanupExecuteStatus = hostApp.getJsmCleanupExecuteStatus();
			} else {
				cleanupExecuteStatus = hostApp.getUserCleanupExecuteStatus();
			}

			// The arguments are fixed, apart from the fifth, which carries isJsmCleanup so that
			// the log entries match the chosen mode.
			CleanupLogAttributes cleanupLogAttributes = new CleanupLogAttributes(5,false, true, true, isJsmCleanup, false);
			UserCleanupResultV1[] userCleanupLog = inactiveUserCleaner.getCleanupLog(cleanupLogAttributes);

			String lastRunId = isJsmCleanup ? hostApp.getJsmCleanupLastRunId() : hostApp.getUserCleanupLastRunId();

			// Bundles status, log entries and run id in that order. The generic type ties the log
			// array to UserCleanupResultV1.
			CleanupExecuteStatus<UserCleanupResultV1> status = new CleanupExecuteStatus<>(cleanupExecuteStatus, userCleanupLog, lastRunId);

			// A successful build returns 200 with the JSON string. A failure is logged and gives
			// an empty 500.
			return this.jsonWrapper.tryBuildJsonString(status)
					.map(jsonString -> Response.ok(jsonString, MediaType.APPLICATION_JSON_TYPE).build())
					.onFailure(throwable -> GetExecutionStatus.log.error("Failed to build JSON: ", throwable))
					.getOrElse(Response.serverError().build());
		} else {
			return ResponseUtils.errorWithMessageInJson(Response.Status.FORBIDDEN, "Missing access privileges");
		}
	}

	@POST
	@Consumes({MediaType.APPLICATION_JSON})
	@Produces({MediaType.APPLICATION_JSON})
	public Response doGetKsso(@Context HttpServletRequestFacade request, CleanupExecuteStatusAttributes executeStatusAttributes )
	{
		// The request is already a facade but is passed through HttpServletRequestFacade.of again
		// before the sysadmin gate.
		return ResponseUtils.sysadminOnly(HttpServletRequestFacade.of(request), userManager).wrap(userProfile ->
				Try.of(() -> run(userProfile, userManager, executeStatusAttributes))
						.onFailure(e -> log.error("Encountered an exception while attempting to GET cleanup execution status. ", e))
						.getOrElse(Response.serverError().build())
		);
	}


}
