/*
 * Returns true only when the remote user is a system admin and the request URI lacks the plugin
 * key base part.
 */
package org.obredor.atlaskerb.update.condition;

import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.web.context.HttpContext;
import com.obtetro.servlet.http.HttpServletRequestFacade;

import io.vavr.control.Option;

import org.obredor.atlaskerb.PluginKey;

public class FlagConditionUtil {

    public static boolean isAdminAndOutsideKssoContext(HttpContext httpContext, UserManager userManager) {
        // A null context, request or URI makes this false, so missing request data counts as
        // outside that path.
        boolean isKssoUrl = Option.of(httpContext)
                .flatMap(context -> Option.of(context.getRequest()))
                .map(HttpServletRequestFacade::of)
                .flatMap(request -> Option.of(request.getRequestURI()))
                .map(path -> path.contains(PluginKey.getPluginKeyBasepart()) ).getOrElse(false);
        // A null manager or no remote user key makes this false.
        boolean isAdmin = Option.of(userManager)
                .map(UserManager::getRemoteUserKey)
                .exists(userManager::isSystemAdmin);
        return isAdmin && !isKssoUrl;
    }
}
