/*
 * Builds JAX-RS responses and access guards for the plugin's REST resources. Each guard is
 * returned as a lambda: calling wrap with a block looks up the remote user, checks it, and then
 * either runs the block with the user's profile or answers 403 or 400 without running it. An
 * exception escaping the block is logged and turned into a 500. The WebSudo variant is layered on
 * the plain admin guard, so the admin check happens before the sudo check, and the JSON helpers
 * print bodies with a four-space indent.
 */
package org.obredor.atlaskerb.rest.util;

import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.sal.api.websudo.WebSudoManager;
import com.atlassian.sal.api.websudo.WebSudoSessionException;
import com.obtetro.jsonmapping.JsonMapping;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.ws.rs.core.KssoHttpResponse;

import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Optional;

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
     * Nothing runs until wrap is called, so the user is resolved from the request at that moment;
     * a rejected request is logged with <unknown> when no username can be extracted.
     */
    public static ResponseWrapper<UserProfile> sysadminOnly(HttpServletRequestFacade request, UserManager salUserManager) {
        return block -> {
            UserProfile userProfile = salUserManager.getRemoteUser(request);
            boolean isSystemAdmin = UserManagerUtils.isSystemAdmin(userProfile, salUserManager);

            if (isSystemAdmin) {
                try {
                    return block.apply(userProfile);
                }
                catch (Throwable throwable) {
                    log.error("Encountered an error in KSSO admin REST API", throwable);
                    return Response.serverError().build();
                }
            }
            else {
                String username = UserManagerUtils.extractUsername(userProfile).getOrElse("<unknown>");
                log.debug("Admin only request to KSSO admin REST API unauthorized. Requested by " + username);
                return Response.status(403).build();
            }
        };
    }

    public static ResponseWrapper<UserProfile> sysadminOnly(HttpServletRequestFacade request, UserManager salUserManager, WebSudoManager webSudoManager) {
        // Because the block runs inside the plain admin guard, only a WebSudoSessionException is
        // handled here; any other failure from the block is caught by that outer guard and becomes
        // a 500.
        return block -> sysadminOnly(request, salUserManager).wrap(userProfile -> {

            if (isWebSudoApplicable(request)) {
                try {
                    webSudoManager.willExecuteWebSudoRequest(request);
                }
                catch (WebSudoSessionException e) {
                    log.debug("Admin only request to KSSO admin REST API requires a WebSudo session");
                    // Missing sudo yields 401 with the body {"error": "WebSudo session required"},
                    // which clients can tell apart from the empty 403 that non-admins get.
                    return errorWithMessageInJson(Response.Status.UNAUTHORIZED, "WebSudo session required");
                }
            }

            return block.apply(userProfile);
        });
    }

    /**
     * Decides from the Authorization header: an absent header or an unrecognised scheme needs
     * WebSudo, Basic never does, and Bearer needs it unless an existing session carries a non-null
     * is.pats.enabled attribute. The prefix checks are case-sensitive, so "basic" counts as
     * unrecognised.
     */
    private static boolean isWebSudoApplicable(HttpServletRequestFacade request) {
        String authorization = request.getHeader("Authorization");
        if (authorization == null) {
            return true;
        }
        // request uses basic auth
        else if (authorization.startsWith("Basic")) {
            return false;
        }
        // request uses bearer token authentication (PAT)
        // web-sudo is not supported when authenticating with PAT
        else if (authorization.startsWith("Bearer")) {
            // getSession(false) avoids creating a session just for this check; with no session, or
            // with the attribute unset, the Bearer request is treated as needing WebSudo.
            boolean isPatRequest = Optional.ofNullable(request.getSession(false))
                    .map(session -> session.getAttribute("is.pats.enabled"))
                    .isPresent();
            return !isPatRequest;
        }

        return true;
    }

    /**
     * The same admin guard as sysadminOnly, but for resources that return KssoHttpResponse, so
     * denial and errors are built with that type's FORBIDDEN and serverError.
     */
    public static KssoHttpResponseWrapper<UserProfile> sysadminOnlyKsso(HttpServletRequestFacade request, UserManager salUserManager) {
        return block -> {
            UserProfile userProfile = salUserManager.getRemoteUser(request);
            boolean isSystemAdmin = UserManagerUtils.isSystemAdmin(userProfile, salUserManager);

            if (isSystemAdmin) {
                try {
                    return block.apply(userProfile);
                }
                catch (Throwable throwable) {
                    log.error("Encountered an error in KSSO admin REST API", throwable);
                    return KssoHttpResponse.serverError().buildKssoHttpResponse();
                }
            }
            else {
                String username = UserManagerUtils.extractUsername(userProfile).getOrElse("<unknown>");
                log.debug("Admin only request to KSSO admin REST API unauthorized. Requested by " + username);
                return KssoHttpResponse.status(KssoHttpResponse.KssoHttpStatus.FORBIDDEN).buildKssoHttpResponse();
            }
        };
    }

    /**
     * Requires only an authenticated user and makes no admin check: a missing remote user gives
     * 400 rather than 403 and is logged at error level.
     */
    public static ResponseWrapper<UserProfile> user(HttpServletRequestFacade request, UserManager salUserManager) {
        return block -> {
            UserProfile userProfile = salUserManager.getRemoteUser(request);

            if (userProfile != null) {
                try {
                    return block.apply(userProfile);
                }
                catch (Throwable throwable) {
                    log.error("Encountered an error during request to KSSO API: ", throwable);
                    return Response.serverError().build();
                }
            }
            else {
                log.error("Remote user key not found.");
                return Response.status(Response.Status.BAD_REQUEST).build();
            }
        };
    }

    /**
     * Serializes any object through JsonMapping; on failure the error is logged and an empty 500
     * is returned instead of an exception.
     */
    public static Response jsonDeprecated(Object object) {
        return JsonMapping.Write.objectAsJson(object)
                .map(json -> Response.ok(json.toString(4), MediaType.APPLICATION_JSON_TYPE).build())
                .onFailure(t -> log.error("Failed to build JSON: ", t))
                .getOrElse(Response.serverError().build());
    }

    /**
     * Puts the message under the error key; unlike jsonDeprecated, no media type is set on the
     * response.
     */
    public static Response errorWithMessageInJson(Response.Status status, String message) {
        JSONObject json = new JSONObject();
        json.put("error", message);

        return Response.status(status).entity(json.toString(4)).build();
    }

    public static KssoHttpResponse errorWithMessageInJsonKsso(KssoHttpResponse.KssoHttpStatus status, String message) {
        JSONObject json = new JSONObject();
        json.put("error", message);

        return KssoHttpResponse.status(status).entityKsso(json.toString(4)).buildKssoHttpResponse();
    }
}
