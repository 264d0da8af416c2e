/*
 * Answers a GET on the status path with a JSON object holding two update flags read from the
 * update manager, building that response inside the wrapper that ResponseUtils.sysadminOnly
 * returns for the request.
 */
package org.obredor.atlaskerb.rest.resource.internal.update;

import com.atlassian.sal.api.user.UserManager;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.obredor.atlaskerb.rest.util.ResponseUtils;
import org.obredor.atlaskerb.update.KssoUpdateManager;

@Path("/status")
public class UpdateStatus {

    private final UserManager userManager;
    private final KssoUpdateManager kssoUpdateManager;

    public UpdateStatus(UserManager userManager, KssoUpdateManager kssoUpdateManager) {
        this.userManager = userManager;
        this.kssoUpdateManager = kssoUpdateManager;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response fetchUpdateStatus(@Context HttpServletRequest request) {
        // The wrapper decides whether this lambda runs and what is returned otherwise; the lambda
        // ignores its argument.
        return ResponseUtils.sysadminOnly(request, userManager)
            .wrap(_u -> {
                // Both flags are queried on each request and nothing is cached here; the map keys
                // become the JSON field names.
                final Map<String, Object> upgradeData = new HashMap<>();
                upgradeData.put("isKssoConfigUpdateNeeded", kssoUpdateManager.isKssoConfigUpdateNeeded());
                upgradeData.put("hasUpdateFailures", kssoUpdateManager.hasUpdateFailures());
                return Response.ok(upgradeData).build();
            });
    }

}
