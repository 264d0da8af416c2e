/*
 * Applies one manual change to a single user. With a group in the request it toggles the user's
 * membership in that group; without one it toggles the user's active state. doPost runs run inside
 * ResponseUtils.sysadminOnly and a vavr Try. run looks the user up through the crowd service, then
 * rejects, in this order, non-system-admins, requests made while the user cleanup status is
 * RUNNING, and unknown users, each with a JSON error. Deactivation goes through the inactive user
 * cleaner and activation through the host app's updateUser, and both need the directory that holds
 * the user.
 */
package org.obredor.atlaskerb.rest.resource.api.usercleanup;

import com.atlassian.annotations.PublicApi;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.sal.api.websudo.WebSudoManager;
import com.atlassian.sal.api.websudo.WebSudoRequired;
import com.obtetro.servlet.http.HttpServletRequestFacade;

import io.vavr.control.Try;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.util.Optional;

import org.obredor.atlaskerb.cleanup.InactiveUserCleaner;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.identityproviders.model.GroupMembershipChangeResult;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.jsoncreatorclasses.ExecuteSingleUserAttributes;
import org.obredor.atlaskerb.rest.util.ResponseUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static jakarta.ws.rs.core.MediaType.APPLICATION_JSON;

/**
 * Executes user deactivation, user activation, or user group removal or addition on a single user
 */
@WebSudoRequired
@Path("execute-single-user")
@PublicApi
public class ExecuteSingleUser {
	private final static Logger log = LoggerFactory.getLogger(ExecuteSingleUser.class);

	private final UserManager userManager;
	private final WebSudoManager webSudoManager;
	private final HostApp hostApp;

	@Inject
	public ExecuteSingleUser(@ComponentImport UserManager userManager, @ComponentImport WebSudoManager webSudoManager,
							 HostAppFactory hostAppFactory) {
		this.userManager = userManager;
		this.webSudoManager = webSudoManager;
		this.hostApp = hostAppFactory.getInstance();
	}

	/**
	 * Re-saves the user with its current name, display name and email and with true as the last
	 * argument. Any exception becomes a 400 with a JSON message instead of falling through to
	 * doPost's 500 path.
	 */
	private Response activateUser(Directory userDirectory, User user) {
		try {
			hostApp.updateUser(userDirectory, user.getName(), user.getDisplayName(), user.getEmailAddress(), true);
			return Response.ok().build();
		} catch (Exception e) {
			return ResponseUtils.errorWithMessageInJson(Response.Status.BAD_REQUEST,
					"Failed to activate user");
		}
	}

	/**
	 * The cleaner reports failure by returning false rather than by throwing, and that is mapped
	 * to a 400.
	 */
	private Response deactivateUser(Directory userDirectory, User user) {
		boolean success = hostApp.getInactiveUserCleaner().deactivateUser(userDirectory, user);

		if (!success) {
			return ResponseUtils.errorWithMessageInJson(Response.Status.BAD_REQUEST,
					"Failed to deactivate user");
		}
		return Response.ok().build();
	}

	/**
	 * Scans every directory for the one whose id equals the user's directory id. It returns null
	 * when none matches, which run turns into a 400.
	 */
	private Directory getUserDirectory(User user) {
		Optional<Directory> userDirectory = hostApp.getCrowdDirectoryService().findAllDirectories().stream()
				.filter((directory -> directory.getId() == user.getDirectoryId()))
				.findFirst();
		return userDirectory.orElse(null);
	}

	private Response run(UserProfile userProfile, UserManager userManager,
						 ExecuteSingleUserAttributes executeSingleUserAttributes) {
		User user = hostApp.getCrowdService().getUser(executeSingleUserAttributes.getUser());
		String group = executeSingleUserAttributes.getGroup();

		if (!userManager.isSystemAdmin(userProfile.getUserKey())) {
			return ResponseUtils.errorWithMessageInJson(Response.Status.FORBIDDEN,
					"Missing access privileges");
		}

		// Compares against the ordinary user cleanup status that Execute sets. While that status
		// is RUNNING, every single-user change is refused.
		if (hostApp.getUserCleanupExecuteStatus() == InactiveUserCleaner.CleanupStatus.RUNNING) {
			return ResponseUtils.errorWithMessageInJson(Response.Status.BAD_REQUEST,
					"Cleanup in progress");
		}

		if (user == null) {
			return ResponseUtils.errorWithMessageInJson(Response.Status.BAD_REQUEST,
					"Unspecified user");
		}

		// A null or empty group selects the activation path below. Any other value toggles
		// membership and returns 200 without touching the active state: a member of the group is
		// removed, and a non-member is added.
		if (group != null && !group.equals("")) {
			if (hostApp.isUserInGroup(user.getName(), group)) {
				var result = hostApp.removeUserFromGroup(user, group);
				if (result.code == GroupMembershipChangeResult.ResultCode.FAILED) {
					return ResponseUtils.errorWithMessageInJson(Response.Status.BAD_REQUEST,
							"Failed to remove user " + user.getName() + " from group " + group);
				}
			} else {
				var result = hostApp.addToGroupIfUserNotMember(user, group);
				if (result.code == GroupMembershipChangeResult.ResultCode.FAILED) {
					return ResponseUtils.errorWithMessageInJson(Response.Status.BAD_REQUEST,
							"Failed to add user " + user.getName() + " from group " + group);
				}
			}

			return Response.ok().build();
		}

		Directory userDirectory = getUserDirectory(user);
		if (userDirectory == null) {
			return ResponseUtils.errorWithMessageInJson(Response.Status.BAD_REQUEST,
					"Unable to find user directory");
		}

		// Toggle: an active user is deactivated and an inactive one is activated.
		if (user.isActive()) {
			return deactivateUser(userDirectory, user);
		} else {
			return activateUser(userDirectory, user);
		}
	}

	@POST
	@Consumes(APPLICATION_JSON)
	@Produces(APPLICATION_JSON)
	public Response doPost(@Context HttpServletRequest request,
						   ExecuteSingleUserAttributes executeSingleUserAttributes) {
		// Exceptions from run are logged and answered with a bare 500. The expected failures
		// inside run return their own 400 or 403 instead.
		return ResponseUtils.sysadminOnly(HttpServletRequestFacade.of(request), userManager, webSudoManager)
				.wrap(userProfile ->
						Try.of(() -> run(userProfile, userManager, executeSingleUserAttributes))
								.onFailure((Throwable e) -> {
									log.error("Encountered an exception while attempting to cleanup user. ", e);
								}).getOrElse(Response.serverError().build())
				);
	}
}
