/*
 * Builds JAX-RS responses for the REST resources. sysadminOnly and user return ResponseWrapper
 * lambdas that look up the remote user from the request only when wrap is called, run the caller's
 * block with that profile, and turn anything the block throws into a bare 500. jsonDeprecated and
 * errorWithMessageInJson build response bodies as JSON indented by four spaces.
 */
package org.obredor.atlaskerb.rest.util;

import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.obtetro.jsonmapping.JsonMapping;
import com.obtetro.servlet.http.HttpServletRequestFacade;

import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.json.JSONObject;
import org.obredor.atlaskerb.utils.UserManagerUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResponseUtils {
    private static final Logger log = LoggerFactory.getLogger(ResponseUtils.class);

    public static Response ok() {
        return Response.ok().build();
    }

    /**
     * The lookup and admin check sit inside the lambda, so each wrap call re-reads the remote
     * user. A non-admin gets 403 and the block is never run.
     */
    public static ResponseWrapper<UserProfile> sysadminOnly(HttpServletRequestFacade request, UserManager salUserManager) {
        return block -> {
            UserProfile userProfile = salUserManager.getRemoteUser(request);
            boolean isSystemAdmin = UserManagerUtils.isSystemAdmin(userProfile, salUserManager);
            if (isSystemAdmin) {
                try {
                    return block.apply(userProfile);
                } catch (Throwable throwable) {
                    log.error("Encountered an error in KSSO admin REST API", throwable);
                    return Response.serverError().build();
                }
            } else {
                // The fallback keeps the debug line readable when no username can be taken from
                // the profile.
                String username = UserManagerUtils.extractUsername(userProfile).getOrElse("<unknown>");
                log.debug("Admin only request to KSSO admin REST API unauthorized. Requested by " + username);
                return Response.status(403).build();
            }
        };
    }

    /**
     * Any resolved user passes with no role check. A null remote user gives 400, not 401 or 403.
     */
    public static ResponseWrapper<UserProfile> user(HttpServletRequestFacade request, UserManager salUserManager) {
        return block -> {
            UserProfile userProfile = salUserManager.getRemoteUser(request);
            if (userProfile != null) {
                try {
                    return block.apply(userProfile);
                } catch (Throwable throwable) {
                    log.error("Encountered an error during request to KSSO API: ", throwable);
                    return Response.serverError().build();
                }
            } else {
                log.error("Remote user key not found.");
                return Response.status(Response.Status.BAD_REQUEST).build();
            }
        };
    }

    /**
     * A serialization failure is logged and mapped to 500. On success the body is the JSON text
     * indented by 4, sent as application/json.
     */
    public static Response jsonDeprecated(Object object) {
        return JsonMapping.Write.objectAsJson(object)
                .map(json -> Response.ok(json.toString(4), MediaType.APPLICATION_JSON_TYPE).build())
                .onFailure(t -> log.error("Failed to build JSON: ", t))
                .getOrElse(Response.serverError().build());
    }

    /**
     * The message is stored under the key "error". No media type is set on this response, unlike
     * jsonDeprecated.
     */
    public static Response errorWithMessageInJson(Response.Status status, String message) {
        JSONObject json = new JSONObject();
        json.put("error", message);
        return Response.status(status).entity(json.toString(4)).build();
    }
}
