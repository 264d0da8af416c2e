/*
 * Reports, as JSON, the execution status of either the user cleanup or the JSM cleanup, together
 * with recent cleanup log entries and the last run id. The caller picks the cleanup with the
 * isJsmCleanup flag in the posted CleanupExecuteStatusAttributes. doGet sends the request through
 * the sysadminOnly wrapper and a Try, so exceptions become a logged 500. run repeats the
 * system-admin check and reads status, log and run id from the HostApp for the same cleanup. It
 * then serializes them together as one CleanupExecuteStatus.
 */
package org.obredor.atlaskerb.rest.resource.api.usercleanup;

import com.atlassian.annotations.PublicApi;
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
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.obredor.atlaskerb.cleanup.InactiveUserCleaner;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.jsoncreatorclasses.CleanupExecuteStatus;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.jsoncreatorclasses.CleanupExecuteStatusAttributes;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.jsoncreatorclasses.CleanupLogAttributes;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.jsoncreatorclasses.UserCleanupResult;
import org.obredor.atlaskerb.rest.util.ResponseUtils;
import org.obredor.atlaskerb.utils.JsonWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebSudoRequired
@Path("get-cleanup-status")
@PublicApi
public class GetExecutionStatus {
    private static final Logger log = LoggerFactory.getLogger(GetExecutionStatus.class);

    /**
     * Package-private collaborators, set once in the constructor; hostApp is resolved from its
     * factory only then.
     */
    UserManager userManager;
    WebSudoManager webSudoManager;
    HostApp hostApp;
    JsonWrapper jsonWrapper;

    @Inject
    public GetExecutionStatus(@ComponentImport UserManager userManager, @ComponentImport WebSudoManager webSudoManager,
                              HostAppFactory hostAppFactory, JsonWrapper jsonWrapper) {
        this.userManager = userManager;
        this.webSudoManager = webSudoManager;
        this.hostApp = hostAppFactory.getInstance();
        this.jsonWrapper = jsonWrapper;
    }

    /**
     * The userManager parameter shadows the field; non-admins get a 403 with a JSON error message.
     */
    private Response run(UserProfile userProfile, UserManager userManager, CleanupExecuteStatusAttributes executeStatusAttributes) {
        InactiveUserCleaner.CleanupStatus cleanupExecuteStatus;

        if (userManager.isSystemAdmin(userProfile.getUserKey())) {
            // A null executeStatusAttributes fails here, and the Try in doGet turns that into a
            // 500.
            final boolean isJsmCleanup = executeStatusAttributes.getIsJsmCleanup();

            //Get execute status for the selected cleanup mode.
            if (isJsmCleanup) {
                cleanupExecuteStatus = hostApp.getJsmCleanupExecuteStatus();
            } else {
                cleanupExecuteStatus = hostApp.getUserCleanupExecuteStatus();
            }

            // Every argument here is fixed except isJsmCleanup, so the two cleanups query their
            // logs identically apart from that flag.
            CleanupLogAttributes cleanupLogAttributes = new CleanupLogAttributes(5, false,
                    true, true, isJsmCleanup, false);

            // The log comes from the shared InactiveUserCleaner, filtered by the attributes above.
            UserCleanupResult[] userCleanupLog = hostApp.getInactiveUserCleaner().getCleanupLog(cleanupLogAttributes);

            // The run id is chosen by the same flag as the status, so status, log and run id all
            // describe one cleanup.
            final CleanupExecuteStatus status = new CleanupExecuteStatus(cleanupExecuteStatus, userCleanupLog, isJsmCleanup ?
                    hostApp.getJsmCleanupLastRunId() : hostApp.getUserCleanupLastRunId());

            // A serialization failure is logged and answered with a bare 500; success is a 200
            // with the JSON body.
            return jsonWrapper.tryBuildJsonString(status)
                    .map(jsonString -> Response.ok(jsonString, MediaType.APPLICATION_JSON_TYPE).build())
                    .onFailure(t -> log.error("Failed to build JSON: ", t))
                    .getOrElse(Response.serverError().build());
        } else {
            return ResponseUtils.errorWithMessageInJson(Response.Status.FORBIDDEN, "Missing access privileges");
        }
    }

    @POST
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces(MediaType.APPLICATION_JSON)
    public Response doGet(@Context HttpServletRequest request, CleanupExecuteStatusAttributes executeStatusAttributes) {
        // Exceptions thrown in run are caught, logged and returned as a 500, not passed to the
        // container.
        return ResponseUtils.sysadminOnly(HttpServletRequestFacade.of(request), userManager, webSudoManager).wrap(givenUserProfile -> {
                    return Try.of(() -> run(givenUserProfile, userManager, executeStatusAttributes))
                            .onFailure(e -> log.error("Encountered an exception while attempting to GET cleanup execution status. ", e))
                            .getOrElse(Response.serverError().build());
                }
        );
    }
}
