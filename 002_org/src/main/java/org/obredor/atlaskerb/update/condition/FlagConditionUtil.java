/*
 * Returns true only when the current user is a system admin and the request URI does not contain
 * the plugin's path marker.
 */
package org.obredor.atlaskerb.update.condition;

import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.web.context.HttpContext;

import io.vavr.control.Option;

import javax.servlet.http.HttpServletRequest;

public class FlagConditionUtil {
    public static boolean isAdminAndOutsideKssoContext(HttpContext httpContext, UserManager userManager) {
        // A missing context, request or URI counts as being outside the plugin's pages.
        boolean isKssoUrl = Option.of(httpContext)
                .flatMap(context -> Option.of(context.getRequest()))
                .flatMap(request -> Option.of(request.getRequestURI()))
                .map(path -> path.contains("no.obredor.kerberosauth.kerberosauth-plugin"))
                .getOrElse(false);
        // A null user manager yields false.
        boolean isAdmin = Option.of(userManager)
                .map(UserManager::getRemoteUserKey)
                .exists(userKey -> userManager.isSystemAdmin(userKey));

        return isAdmin && !isKssoUrl;
    }
}
