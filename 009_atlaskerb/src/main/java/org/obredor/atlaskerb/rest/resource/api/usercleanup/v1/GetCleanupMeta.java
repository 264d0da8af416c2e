/*
 * Serves one JSON document listing the names of all groups, of all directories and of the writable
 * user directories, all read from the host app. doGet passes the request through
 * ResponseUtils.sysadminOnly. run then checks system-admin rights again, builds the three name
 * arrays and serializes a CleanupMeta through JsonWrapper. A serialization failure or any thrown
 * exception ends as an empty 500.
 */
package org.obredor.atlaskerb.rest.resource.api.usercleanup.v1;

import com.atlassian.annotations.PublicApi;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.obtetro.servlet.http.HttpServletRequestFacade;

import io.vavr.control.Try;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.obredor.atlaskerb.hostapp.CleanupHostApp;
import org.obredor.atlaskerb.hostapp.CleanupHostAppFactoryV1;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.v1.jsoncreatorclasses.CleanupMeta;
import org.obredor.atlaskerb.rest.util.ResponseUtils;
import org.obredor.atlaskerb.utils.JsonWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("get-cleanup-meta")
@PublicApi
public class GetCleanupMeta {

	private static final Logger log = LoggerFactory.getLogger(GetCleanupMeta.class);

	UserManager userManager;
	/**
	 * Obtained once from the factory in the constructor and shared by all requests.
	 */
	CleanupHostApp hostApp;
	JsonWrapper jsonWrapper;


	@Inject
	public GetCleanupMeta(@ComponentImport UserManager userManager, CleanupHostAppFactoryV1 hostAppFactory, JsonWrapper jsonWrapper) {
		this.userManager = userManager;
		this.hostApp = hostAppFactory.getInstance();
		this.jsonWrapper = jsonWrapper;
	}

	/**
	 * The userManager parameter is the same object as the field; doGet passes it in explicitly.
	 */
	private Response run(UserProfile userProfile, UserManager userManager) {
		// Second admin check inside the wrapped call. A non-admin profile gets 403 with a JSON
		// error message rather than an exception.
		if (userManager.isSystemAdmin(userProfile.getUserKey())) {


			// Each array keeps the order in which the host app returns its collection. An empty
			// collection gives an empty array, never null.
			String[] groupsList = hostApp.getAllGroups()
					.stream()
					.map(Group::getName)
					.toArray(String[]::new);
			String[] writableDirectoriesList = hostApp.getWritableUserDirectories()
					.stream()
					.map(Directory::getName)
					.toArray(String[]::new);
			// Taken from the Crowd directory service rather than the host app's writable list, so
			// it can hold directories that writableDirectoriesList lacks.
			String[] allDirectoriesList = hostApp.getCrowdDirectoryService()
					.findAllDirectories()
					.stream()
					.map(Directory::getName)
					.toArray(String[]::new);

			// The constructor takes groups, all directories, then writable directories, which is
			// not the order the arrays are built above. Swapping the two directory arrays would
			// still compile.
			CleanupMeta meta = new CleanupMeta(groupsList, allDirectoriesList, writableDirectoriesList);

			// tryBuildJsonString yields a Try. On success the string is sent as a 200
			// application/json body; on failure the cause is logged and an empty 500 is returned.
			return this.jsonWrapper.tryBuildJsonString(meta)
					.map(jsonString -> Response.ok(jsonString, MediaType.APPLICATION_JSON_TYPE).build())
					.onFailure(throwable -> GetCleanupMeta.log.error("Failed to build JSON: ", throwable))
					.getOrElse(Response.serverError().build());
		} else {
			return ResponseUtils.errorWithMessageInJson(Response.Status.FORBIDDEN, "Missing access privileges");
		}
	}



	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response doGet(@Context HttpServletRequest request) {
		// JAX-RS injects a plain HttpServletRequest here, so it is wrapped with
		// HttpServletRequestFacade.of before the sysadmin gate.
		return ResponseUtils.sysadminOnly(HttpServletRequestFacade.of(request), userManager).wrap(userProfile ->
				Try.of(() -> run(userProfile, userManager))
						.onFailure(e -> log.error("Encountered an exception while attempting to GET cleanup rule. ", e))
						.getOrElse(Response.serverError().build())
		);
	}
}
