/*
 * Handles a DELETE request that removes one stored cleanup result file. doDelete passes the
 * request through ResponseUtils.sysadminOnly and, inside the profile callback, calls run under a
 * vavr Try. run validates the JSON body and asks the host app's inactive user cleaner to clear the
 * file named by the id and result type, in a mode chosen from the JSM flag. The outcome is
 * answered with 200, 400 or 500.
 */
package org.obredor.atlaskerb.rest.resource.api.usercleanup;

import com.atlassian.annotations.PublicApi;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.websudo.WebSudoManager;
import com.atlassian.sal.api.websudo.WebSudoRequired;
import com.obtetro.servlet.http.HttpServletRequestFacade;

import io.vavr.control.Try;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.jsoncreatorclasses.DeleteResultAttributes;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.utils.CleanupMode;
import org.obredor.atlaskerb.rest.util.ResponseUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static jakarta.ws.rs.core.MediaType.APPLICATION_JSON;

@WebSudoRequired
@Path("delete-cleanup-result-file")
@PublicApi
public class DeleteCleanupLogFile {
    private static final Logger log = LoggerFactory.getLogger(DeleteCleanupLogFile.class);

    UserManager userManager;
    WebSudoManager webSudoManager;
    HostApp hostApp;

    @Inject
    public DeleteCleanupLogFile(@ComponentImport UserManager userManager, @ComponentImport WebSudoManager webSudoManager,
                                HostAppFactory hostAppFactory) {
        this.userManager = userManager;
        this.webSudoManager = webSudoManager;
        this.hostApp = hostAppFactory.getInstance();
    }

    /**
     * Both a filename id and a result type are required, and either one missing gives 400 before
     * the cleaner is touched. A null body is not checked here, so getFilenameId throws and
     * doDelete's Try turns that into a 500.
     */
    private Response run(DeleteResultAttributes attributes) {
        if (attributes.getFilenameId() == null
                || attributes.getCleanupResultType() == null) {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }
        // isJsmCleanup picks the mode: true clears a JSM cleanup log and false an ordinary user
        // cleanup log. When the cleaner returns false, the answer is a 500 with a plain text
        // message rather than JSON.
        boolean success = hostApp.getInactiveUserCleaner().clearCleanupLogFile(
                attributes.getFilenameId(), attributes.getCleanupResultType(),
                attributes.isJsmCleanup() ? CleanupMode.JSM : CleanupMode.USERS
        );
        if (success) {
            return Response.ok().build();
        }
        return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                .entity("Failed to delete cleanup log file").build();
    }

    @DELETE
    @Consumes(APPLICATION_JSON)
    public Response doDelete(@Context HttpServletRequest request, DeleteResultAttributes deleteResultAttributes) {
        // Any exception thrown by run is logged and replaced by a bare 500, so the exception
        // itself never reaches the caller.
        return ResponseUtils.sysadminOnly(HttpServletRequestFacade.of(request), userManager, webSudoManager)
                .wrap(userProfile ->
                        Try.of(() -> run(deleteResultAttributes))
                                .onFailure((Throwable e) -> {
                                    log.error("Encountered an exception while attempting to set new cleanup rule. ", e);
                                }).getOrElse(Response.serverError().build())
                );
    }
}
