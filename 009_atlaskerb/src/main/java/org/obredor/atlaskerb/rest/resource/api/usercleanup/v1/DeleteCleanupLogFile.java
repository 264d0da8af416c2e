/*
 * Handles an HTTP DELETE whose JSON body names a cleanup result file, and asks the host app's
 * inactive-user cleaner to clear that log file. doDelete sends the request through
 * ResponseUtils.sysadminOnly. run then checks the body, maps its JSM flag to a CleanupMode and
 * reports the cleaner's boolean outcome as a status code. An exception thrown anywhere in run is
 * logged and becomes an empty 500.
 */
package org.obredor.atlaskerb.rest.resource.api.usercleanup.v1;

import com.atlassian.annotations.PublicApi;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.obtetro.servlet.http.HttpServletRequestFacade;

import io.vavr.control.Try;

import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.obredor.atlaskerb.hostapp.CleanupHostApp;
import org.obredor.atlaskerb.hostapp.CleanupHostAppFactoryV1;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.utils.CleanupMode;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.v1.jsoncreatorclasses.DeleteResultAttributes;
import org.obredor.atlaskerb.rest.util.ResponseUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("delete-cleanup-result-file")
@PublicApi
public class DeleteCleanupLogFile {

	private static final Logger log = LoggerFactory.getLogger(DeleteCleanupLogFile.class);

	UserManager userManager;
	/**
	 * Fetched once from the factory at construction and reused by every request this resource
	 * serves.
	 */
	CleanupHostApp cleanupHostApp;


	@Inject
	public DeleteCleanupLogFile(@ComponentImport UserManager userManager, CleanupHostAppFactoryV1 hostAppFactory) {
		this.userManager = userManager;
		this.cleanupHostApp = hostAppFactory.getInstance();
	}

	private Response run(DeleteResultAttributes attributes) {
		// The filename id and the result type are both required, and missing either gives 400
		// without touching the cleaner. A null body object would throw here instead, and
		// doDelete's Try turns that into 500.
		if (attributes.getFilenameId() == null || attributes.getCleanupResultType() == null) {
			return Response.status(Response.Status.BAD_REQUEST).build();
		}

		// A true isJsmCleanup selects CleanupMode.JSM and a false one selects CleanupMode.USERS,
		// so the same filename id can point at different logs depending on the flag.
		boolean success = cleanupHostApp.
				getInactiveUserCleaner().
				clearCleanupLogFile(attributes.getFilenameId(), attributes.getCleanupResultType(), attributes.isJsmCleanup() ? CleanupMode.JSM : CleanupMode.USERS);

		if (success) {
			return Response.ok().build();
		} else {
			// Unlike the exception path in doDelete, this 500 carries a plain-text message, so
			// clients can tell a refused deletion from a crash.
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("Failed to delete cleanup log file").build();
		}
	}



	@DELETE
	@Consumes(MediaType.APPLICATION_JSON)
	public Response doDelete(@Context HttpServletRequestFacade request, DeleteResultAttributes deleteResultAttributes) {
		return ResponseUtils.sysadminOnly(request, userManager).wrap(userProfile ->
				Try.of(() -> run(deleteResultAttributes))
						.onFailure(e -> log.error("Encountered an exception while attempting to set new cleanup rule. ", e))
						.getOrElse(Response.serverError().build())
		);
	}
}
