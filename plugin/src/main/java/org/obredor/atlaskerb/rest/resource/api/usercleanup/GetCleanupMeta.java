/*
 * Returns, as JSON, the names of all groups, of all directories and of the writable user
 * directories, for a system administrator to pick from. doGet passes the request through the
 * ResponseUtils.sysadminOnly wrapper. The wrapper hands the caller's profile to run inside a Try,
 * so any exception thrown there is logged and becomes a 500. run checks the admin flag again and
 * builds a CleanupMeta from three lookups on the HostApp. It then serializes that with
 * JsonWrapper, answering 200 with the JSON or 500 if serialization fails.
 */
package org.obredor.atlaskerb.rest.resource.api.usercleanup;

import com.atlassian.annotations.PublicApi;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.sal.api.websudo.WebSudoManager;
import com.atlassian.sal.api.websudo.WebSudoRequired;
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

import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.jsoncreatorclasses.CleanupMeta;
import org.obredor.atlaskerb.rest.util.ResponseUtils;
import org.obredor.atlaskerb.utils.JsonWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebSudoRequired
@Path("get-cleanup-meta")
@PublicApi
public class GetCleanupMeta {
    private static final Logger log = LoggerFactory.getLogger(GetCleanupMeta.class);

    /**
     * Package-private collaborators, assigned once in the constructor and only read afterwards.
     */
    UserManager userManager;
    WebSudoManager webSudoManager;
    HostApp hostApp;
    JsonWrapper jsonWrapper;

    @Inject
    public GetCleanupMeta(@ComponentImport UserManager userManager, @ComponentImport WebSudoManager webSudoManager,
                          HostAppFactory hostAppFactory, JsonWrapper jsonWrapper) {
        this.userManager = userManager;
        this.webSudoManager = webSudoManager;
        // The HostApp is taken from the factory once, at construction, and every request served by
        // this resource uses that same instance.
        this.hostApp = hostAppFactory.getInstance();
        this.jsonWrapper = jsonWrapper;
    }

    /**
     * Builds the response for an already identified user; the userManager parameter shadows the
     * field of the same name.
     */
    private Response run(UserProfile userProfile, UserManager userManager) {

        // Checks by user key; a caller who is not a system admin gets a 403 with a JSON error
        // message instead of the lists.
        if (userManager.isSystemAdmin(userProfile.getUserKey())) {
            // Only names are kept, in the order the host returns them; with no groups this is an
            // empty array, not null.
            String[] groupsList = hostApp.getAllGroups().stream().map(Group::getName).toArray(String[]::new);
            String[] writableDirectoriesList = hostApp.getWritableUserDirectories().stream().map(Directory::getName).toArray(String[]::new);
            // All directories, whether writable or not; the writable ones are listed separately
            // above.
            String[] allDirectoriesList = hostApp.getCrowdDirectoryService().findAllDirectories().stream()
                    .map(Directory::getName).toArray(String[]::new);

            // Argument order is groups, all directories, writable directories, which differs from
            // the order the arrays are computed in above.
            final CleanupMeta meta = new CleanupMeta(groupsList, allDirectoriesList, writableDirectoriesList);

            // tryBuildJsonString yields a Try: on success a 200 with the JSON body; on failure the
            // cause is logged and a bare 500 is returned.
            return jsonWrapper.tryBuildJsonString(meta)
                    .map(jsonString -> Response.ok(jsonString, MediaType.APPLICATION_JSON_TYPE).build())
                    .onFailure(t -> log.error("Failed to build JSON: ", t))
                    .getOrElse(Response.serverError().build());
        } else {
            return ResponseUtils.errorWithMessageInJson(Response.Status.FORBIDDEN, "Missing access privileges");
        }
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response doGet(@Context HttpServletRequest request) {
        // Any exception from run, such as a failing directory lookup, is caught by Try.of, logged
        // and turned into a 500.
        return ResponseUtils.sysadminOnly(HttpServletRequestFacade.of(request), userManager, webSudoManager).wrap(givenUserProfile -> {
                    return Try.of(() -> run(givenUserProfile, userManager))
                            .onFailure(e -> log.error("Encountered an exception while attempting to GET cleanup rule. ", e))
                            .getOrElse(Response.serverError().build());
                }
        );
    }
}
