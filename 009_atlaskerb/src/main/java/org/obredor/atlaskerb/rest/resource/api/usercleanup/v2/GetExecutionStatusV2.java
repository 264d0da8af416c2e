/*
 * REST endpoint that reports the progress of either the user cleanup or the JSM cleanup as JSON.
 * The response carries the current status, a short recent log and the last run id. Collaborators
 * arrive through the constructor and the setters, and the host app is preferably taken from the
 * cleaner. A request passes through the sysadmin check, then run builds the status object and
 * serializes it. Exceptions and JSON failures are logged and answered with a bare server error.
 */
package org.obredor.atlaskerb.rest.resource.api.usercleanup.v2;

import com.atlassian.annotations.PublicApi;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.obtetro.servlet.http.HttpServletRequestFacade;

import io.vavr.control.Try;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.obredor.atlaskerb.hostapp.CleanupHostApp;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.v1.jsoncreatorclasses.CleanupExecuteStatus;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.v1.jsoncreatorclasses.CleanupExecuteStatusAttributes;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.v2.jsoncreatorclasses.CleanupLogAttributesV2;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.v2.jsoncreatorclasses.UserCleanupResultV2;
import org.obredor.atlaskerb.rest.util.ResponseUtils;
import org.obredor.atlaskerb.usercleanup.CleanupStatus;
import org.obredor.atlaskerb.usercleanup.v2.InactiveUserCleanerV2;
import org.obredor.atlaskerb.utils.JsonWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@Path("cleanup-status")
@PublicApi
public class GetExecutionStatusV2 {

    final private static Logger log = LoggerFactory.getLogger(GetExecutionStatusV2.class);

    UserManager userManager;
    /**
     * Filled from the cleaner's own host app whenever a non-null cleaner is supplied; setHostApp
     * only fills it if it is still null.
     */
    CleanupHostApp<UserCleanupResultV2> hostApp;
    JsonWrapper jsonWrapper;
    InactiveUserCleanerV2 inactiveUserCleaner;

    @Autowired
    @Inject
    public GetExecutionStatusV2(@ComponentImport UserManager userManager, JsonWrapper jsonWrapper, InactiveUserCleanerV2 inactiveUserCleaner) {
        this.userManager = userManager;
        this.jsonWrapper = jsonWrapper;

        this.inactiveUserCleaner = inactiveUserCleaner;
        // With a null cleaner, hostApp stays null here so that setHostApp can supply it later.
        if (inactiveUserCleaner != null)
            this.hostApp = inactiveUserCleaner.getHostApp();
    }

    @Autowired
    public void setInactiveUserCleaner(InactiveUserCleanerV2 inactiveUserCleaner) {
        // A null argument is ignored, keeping the current cleaner and host app rather than
        // clearing them.
        if (inactiveUserCleaner != null) {
            this.inactiveUserCleaner = inactiveUserCleaner;
            this.hostApp = this.inactiveUserCleaner.getHostApp();
        }
    }

    @Autowired
    public void setHostApp(CleanupHostApp<UserCleanupResultV2> hostApp) {
        // Because this only fills an empty field and setInactiveUserCleaner overwrites it, the
        // cleaner's host app wins whichever setter runs first.
        if (this.hostApp == null) {
            this.hostApp = hostApp;
        }
    }

    private Response run(CleanupExecuteStatusAttributes executeStatusAttributes) {
        boolean isJsmCleanup = executeStatusAttributes.getJsmCleanup();
        CleanupStatus cleanupExecuteStatus;
        // The one flag selects the JSM or the user variant for the status here, for the log query
        // and for the last run id below.
        if (isJsmCleanup) {
            cleanupExecuteStatus = hostApp.getJsmCleanupExecuteStatus();
        } else {
            cleanupExecuteStatus = hostApp.getUserCleanupExecuteStatus();
        }

        // The JSM flag is passed through so that the fetched log belongs to the same cleanup kind
        // as the status.
        final CleanupLogAttributesV2 cleanupLogAttributes = new CleanupLogAttributesV2(5, false, true, true, isJsmCleanup, false);

        UserCleanupResultV2[] userCleanupLog = inactiveUserCleaner.getCleanupLog(cleanupLogAttributes);
        CleanupExecuteStatus<UserCleanupResultV2> status = new CleanupExecuteStatus<>(
                cleanupExecuteStatus,
                userCleanupLog,
                isJsmCleanup ? hostApp.getJsmCleanupLastRunId() : hostApp.getUserCleanupLastRunId()
        );

        // A serialization failure does not throw; it is logged and turned into a bare 500
        // response.
        return jsonWrapper
                .tryBuildJsonString(status)
                .map(entity -> Response.ok(entity, MediaType.APPLICATION_JSON_TYPE).build())
                .onFailure(throwable -> log.error("Failed to build JSON: ", throwable))
                .getOrElse(Response.serverError().build())
        ;

    }

    /**
     * Reads the JSON body into the attributes whose JSM flag picks the cleanup kind.
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response doGet(
            @Context HttpServletRequest request,
            CleanupExecuteStatusAttributes executeStatusAttributes
    ) {
        // Exceptions thrown by run are caught by the Try, logged, and replaced with a 500 response
        // inside the sysadmin wrapper.
        return ResponseUtils.sysadminOnly(HttpServletRequestFacade.of(request), userManager)
                .wrap((UserProfile up) -> Try.of(
                        () -> run(executeStatusAttributes)
                ).onFailure(e -> {
                    log.error("Encountered an exception while attempting to GET cleanup execution status. ", e);
                }).getOrElse(Response.serverError().build())
        );
    }
}
