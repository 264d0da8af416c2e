/*
 * Looks up a user by the username query parameter and returns that user's last login time in
 * milliseconds. doGet sends the request through the ResponseUtils.sysadminOnly wrapper, then calls
 * run inside a Try so exceptions are logged and answered with a 500. run fetches the user with
 * attributes from the host's CrowdService. It returns a 404 when there is no such user and
 * otherwise a 200 whose body is the value from getLastLoginMillisFromUserWithAttributes.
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
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.rest.util.ResponseUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebSudoRequired
@Path("get-user-last-logged-in-date")
@PublicApi
public class GetUserLastLoggedInDate {
    private static final Logger log = LoggerFactory.getLogger(GetUserLastLoggedInDate.class);

    /**
     * Package-private collaborators, set once in the constructor.
     */
    UserManager userManager;
    WebSudoManager webSudoManager;
    HostApp hostApp;

    @Inject
    public GetUserLastLoggedInDate(@ComponentImport UserManager userManager, @ComponentImport WebSudoManager webSudoManager, HostAppFactory hostAppFactory) {
        this.userManager = userManager;
        this.webSudoManager = webSudoManager;
        this.hostApp = hostAppFactory.getInstance();
    }

    /**
     * The userProfile and userManager parameters are not read here; only the username drives the
     * lookup.
     */
    private Response run(UserProfile userProfile, UserManager userManager, String username) {

        final UserWithAttributes  userWithAttributes = hostApp.getCrowdService().getUserWithAttributes(username);

        // A null result means no such user; the warning is logged and a 404 is returned whose body
        // is a plain message naming the user.
        if (userWithAttributes == null) {
            log.warn("The user " + username + " was not found");
            return Response.status(Response.Status.NOT_FOUND).entity("The user " + username + " was not found").build();
        }

        // The entity is whatever getLastLoginMillisFromUserWithAttributes returns for this user;
        // the JSON conversion is left to the framework.
        return Response.ok(hostApp.getLastLoginMillisFromUserWithAttributes(userWithAttributes)).build();
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response doGet(@Context HttpServletRequest request, @QueryParam("username") String username) {

        // Any exception from the lookup, such as one raised by the crowd service, is logged and
        // turned into a 500.
        return ResponseUtils.sysadminOnly(HttpServletRequestFacade.of(request), userManager, webSudoManager).wrap(givenUserProfile -> {
            return Try.of(() -> run(givenUserProfile, userManager, username))
                    .onFailure(e -> log.error("Encountered an exception while atempting to GET cleanup rule. ", e))
                    .getOrElse(Response.serverError().build());
        });
    }
}
