/*
 * Sets the execution status of one cleanup back to NOT_RUN. The cleanup is chosen by the mode in
 * the posted CleanupModeJson. doPost sends the request through the ResponseUtils.sysadminOnly
 * wrapper and a Try, so exceptions are logged and become a 500. run reads the current status with
 * getExecuteStatus and writes NOT_RUN through resetExecuteStatus only when the status differs. It
 * then answers with an empty 200 either way. Both helpers split on USERS versus every other mode,
 * so they read and write the same status.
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
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.obredor.atlaskerb.cleanup.InactiveUserCleaner;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.jsoncreatorclasses.CleanupModeJson;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.utils.CleanupMode;
import org.obredor.atlaskerb.rest.util.ResponseUtils;
import org.obredor.atlaskerb.utils.JsonWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebSudoRequired
@Path("reset-execute-status")
@PublicApi
public class ResetExecuteStatus {
    private static final Logger log = LoggerFactory.getLogger(ResetExecuteStatus.class);

    /**
     * Package-private collaborators, set once in the constructor; jsonWrapper is stored but not
     * read by the code here.
     */
    UserManager userManager;
    WebSudoManager webSudoManager;
    HostApp hostApp;
    JsonWrapper jsonWrapper;

    @Inject
    public ResetExecuteStatus(@ComponentImport UserManager userManager, @ComponentImport WebSudoManager webSudoManager,
                              HostAppFactory hostAppFactory, JsonWrapper jsonWrapper) {
        this.userManager = userManager;
        this.webSudoManager = webSudoManager;
        this.hostApp = hostAppFactory.getInstance();
        this.jsonWrapper = jsonWrapper;
    }

    /**
     * USERS reads the user cleanup status; every other CleanupMode value falls through to the JSM
     * cleanup status.
     */
    private InactiveUserCleaner.CleanupStatus getExecuteStatus(CleanupMode cleanupMode) {
        // A null mode throws here; the Try in doPost catches that and returns a 500.
        if (cleanupMode.equals(CleanupMode.USERS)) {
            return hostApp.getUserCleanupExecuteStatus();
        }
        return hostApp.getJsmCleanupExecuteStatus();
    }

    /**
     * Uses the same USERS-versus-other split as getExecuteStatus; the two must stay in step or the
     * check in run would read one status and reset another.
     */
    private void resetExecuteStatus(CleanupMode cleanupMode) {
        if (cleanupMode.equals(CleanupMode.USERS)) {
            hostApp.setUserCleanupExecuteStatus(InactiveUserCleaner.CleanupStatus.NOT_RUN);
        } else {
            hostApp.setJsmCleanupExecuteStatus(InactiveUserCleaner.CleanupStatus.NOT_RUN);
        }
    }

    private Response run(UserProfile userProfile, UserManager userManager, CleanupModeJson cleanupModeJson) {

        final CleanupMode cleanupMode = cleanupModeJson.getCleanupMode();
        final InactiveUserCleaner.CleanupStatus cleanupExecuteStatus = getExecuteStatus(cleanupMode);


        //Only reset when the status is not already NOT_RUN.
        if (cleanupExecuteStatus != InactiveUserCleaner.CleanupStatus.NOT_RUN) {
            resetExecuteStatus(cleanupMode);
        }

        // An empty 200 is returned whether or not a reset happened, so the caller cannot tell the
        // two cases apart.
        return Response.ok().build();
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public Response doPost(@Context HttpServletRequest request, CleanupModeJson cleanupModeJson) {
        // Exceptions raised while reading or writing the status are logged and answered with a
        // 500.
        return ResponseUtils.sysadminOnly(HttpServletRequestFacade.of(request), userManager, webSudoManager).wrap(givenUserProfile -> {
                    return Try.of(() -> run(givenUserProfile, userManager, cleanupModeJson))
                            .onFailure(e -> log.error("Encountered an exception while attempting to reset cleanup execution status. ", e))
                            .getOrElse(Response.serverError().build());
        }
        );
    }
}
