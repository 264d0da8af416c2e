/*
 * Liveness endpoint at "ping" that answers with a JSON object holding "pong", the current epoch
 * milliseconds and the zoned date-time text. The request first goes through ResponseUtils.user
 * with the injected UserManager. The JSON is built only inside the wrap callback, so what a caller
 * gets without a resolved user is decided by that helper.
 */
package org.obredor.atlaskerb.rest.resource.api.info;

import com.atlassian.annotations.PublicApi;
import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.obtetro.servlet.http.HttpServletRequestFacade;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.time.ZonedDateTime;

import org.json.JSONObject;
import org.obredor.atlaskerb.rest.util.ResponseUtils;

@Path("ping")
@UnrestrictedAccess
@PublicApi
public class PingResource {

    UserManager userManager;

    @Inject
    public PingResource(@ComponentImport UserManager userManager) {
        this.userManager = userManager;
    }

    @Path("/")
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response doGet(@Context HttpServletRequest request) {

       return ResponseUtils.user(HttpServletRequestFacade.of(request),userManager)
                .wrap(userProfile -> {
                    JSONObject json = new JSONObject();
                    // The time is read once, so the millisecond timestamp and the datetime text
                    // describe the same instant.
                    ZonedDateTime currentTime = ZonedDateTime.now();
                    json.put("response", "pong");
                    json.put("timestamp", currentTime.toInstant().toEpochMilli());
                    json.put("datetime", currentTime.toString());

                    // toString(4) pretty-prints the JSON with four-space indentation.
                    return Response.ok(json.toString(4)).build();

                });

    }
}
