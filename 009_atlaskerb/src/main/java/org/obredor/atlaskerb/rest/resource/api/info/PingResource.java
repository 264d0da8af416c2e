/*
 * Serves a JSON ping at "ping". The reply is built inside the callback given to
 * ResponseUtils.user(...).wrap, and it carries "pong", the epoch milliseconds and an ISO date-time
 * string.
 */
package org.obredor.atlaskerb.rest.resource.api.info;

import com.atlassian.annotations.PublicApi;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.obtetro.servlet.http.HttpServletRequestFacade;

import jakarta.inject.Inject;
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
@PublicApi
public class PingResource {

	UserManager userManager;

	@Inject
	public PingResource(@ComponentImport UserManager userManager) {
		this.userManager = userManager;
	}

	@Path("/")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response doGetKsso(@Context HttpServletRequestFacade request) {
		return ResponseUtils.user(request, userManager).wrap(user -> {
			JSONObject json = new JSONObject();

			// One now() call feeds both fields, so the millisecond timestamp and the datetime
			// string describe the same instant.
			ZonedDateTime currentTime = ZonedDateTime.now();
			json.put("response", "pong");
			json.put("timestamp", currentTime.toInstant().toEpochMilli());
			json.put("datetime", currentTime.toString());

			// toString(4) pretty-prints the JSON with four-space indentation.
			return Response.ok(json.toString(4)).build();

		});
	}
}
