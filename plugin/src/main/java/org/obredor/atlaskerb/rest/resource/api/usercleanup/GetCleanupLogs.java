/*
 * Returns stored inactive user cleanup results as JSON, optionally refreshed with each affected
 * user's live state. doPost wraps run in ResponseUtils.sysadminOnly and a vavr Try. run fetches
 * the results from the inactive user cleaner using the request attributes, then either serializes
 * them as they are or first updates each user summary. doGet reuses doPost with a fixed set of
 * attributes, so both verbs go through the same checks.
 */
package org.obredor.atlaskerb.rest.resource.api.usercleanup;

import com.atlassian.annotations.PublicApi;
import com.atlassian.crowd.embedded.api.UserWithAttributes;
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
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.security.Principal;

import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.jsoncreatorclasses.CleanupLogAttributes;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.jsoncreatorclasses.UserCleanupResult;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.jsoncreatorclasses.UserSummary;
import org.obredor.atlaskerb.rest.util.ResponseUtils;
import org.obredor.atlaskerb.utils.JsonWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static jakarta.ws.rs.core.MediaType.APPLICATION_JSON;
import static jakarta.ws.rs.core.MediaType.APPLICATION_JSON_TYPE;

@WebSudoRequired
@Path("get-cleanup-logs")
@PublicApi
public class GetCleanupLogs {
    private static final Logger log = LoggerFactory.getLogger(GetCleanupLogs.class);
    private final UserManager userManager;
    private final WebSudoManager webSudoManager;
    private final HostApp hostApp;
    private final JsonWrapper jsonWrapper;

    @Inject
    public GetCleanupLogs(@ComponentImport UserManager userManager, @ComponentImport WebSudoManager webSudoManager,
                          HostAppFactory hostAppFactory, JsonWrapper jsonWrapper) {
        this.userManager = userManager;
        this.webSudoManager = webSudoManager;
        this.hostApp = hostAppFactory.getInstance();
        this.jsonWrapper = jsonWrapper;
    }

    private Response run(UserProfile userProfile, UserManager userManager, CleanupLogAttributes cleanupLogAttributes,
                         HttpServletRequestFacade req) {
        // This is a second system admin check inside run; failing it yields 403 with a JSON
        // message.
        if (!userManager.isSystemAdmin(userProfile.getUserKey())) {
            return ResponseUtils.errorWithMessageInJson(Response.Status.FORBIDDEN,
                    "Missing access privileges");
        }

        UserCleanupResult[] cleanupLog = hostApp.getInactiveUserCleaner().getCleanupLog(cleanupLogAttributes);

        // Without fetchCurrentData, the results are serialized exactly as the cleaner returned
        // them.
        if (!cleanupLogAttributes.isFetchCurrentData()) {
            return jsonWrapper.tryBuildJsonString(cleanupLog)
                    .map(jsonString -> Response.ok(jsonString, APPLICATION_JSON_TYPE).build())
                    .onFailure(throwable -> log.error("Failed to build JSON: ", throwable))
                    .getOrElse(Response.serverError().build());
        }

        UserSummary[] inactiveUsers;
        hostApp.getCrowdService();
        // Refreshes every affected user of every result in place on the returned objects. A
        // username that the crowd service no longer finds keeps the values stored with the result.
        for (UserCleanupResult cleanupResult : cleanupLog) {
            inactiveUsers = cleanupResult.getAffectedUsers();
            for (UserSummary summary : inactiveUsers) {
                Principal principal;
                UserWithAttributes userWithAttributes = hostApp.getCrowdService().getUserWithAttributes(summary.getUsername());
                if (userWithAttributes != null) {
                    // The Principal exposes only the user's name through getName, and that,
                    // together with the request, is all canLogin receives.
                    principal = userWithAttributes::getName;
                    // Licensed group membership comes from canLogin and the active flag from the
                    // crowd record. Group membership is checked against the group to remove of the
                    // result being processed.
                    summary.setIsLicensedGroupMember(hostApp.canLogin(principal, req));
                    summary.setIsActive(userWithAttributes.isActive());
                    summary.setInGroup(hostApp.isUserInGroup(userWithAttributes.getName(), cleanupResult.getGroupToRemove()));
                }
            }
        }

        // This uses the same serialization as the unrefreshed path; a JSON failure is logged and
        // gives a bare 500.
        return jsonWrapper.tryBuildJsonString(cleanupLog)
                .map(jsonString -> Response.ok(jsonString, APPLICATION_JSON_TYPE).build())
                .onFailure(throwable -> log.error("Failed to build JSON: ", throwable))
                .getOrElse(Response.serverError().build());
    }

    @POST
    @Consumes(APPLICATION_JSON)
    @Produces(APPLICATION_JSON)
    public Response doPost(@Context HttpServletRequest request, CleanupLogAttributes cleanupLogAttributes) {
        // A request facade is also handed to run because canLogin needs the request as well as the
        // profile.
        return ResponseUtils.sysadminOnly(HttpServletRequestFacade.of(request), userManager, webSudoManager)
                .wrap(userProfile ->
                        Try.of(() -> run(userProfile, userManager, cleanupLogAttributes, HttpServletRequestFacade.of(request)))
                                .onFailure((Throwable e) -> {
                                    log.error("Encountered an exception while atempting to GET cleanup rule. ", e);
                                }).getOrElse(Response.serverError().build())
                );
    }

    @GET
    @Produces(APPLICATION_JSON)
    public Response doGet(@Context HttpServletRequest request) {
        // GET has no body, so the constructor values are fixed here, and changing them changes
        // what every GET returns.
        return this.doPost(request, new CleanupLogAttributes(10, false, false,
                true, false, false));
    }

}
