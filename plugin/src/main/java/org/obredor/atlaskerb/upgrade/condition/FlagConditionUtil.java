/*
 * Reports true only when the remote user is a system administrator and the current request path
 * does not contain the plugin key base part.
 */
package org.obredor.atlaskerb.upgrade.condition;

import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.web.context.HttpContext;
import com.obtetro.servlet.http.HttpServletRequestFacade;

import io.vavr.control.Option;

import org.obredor.atlaskerb.PluginKey;

public class FlagConditionUtil
{
    public static boolean isAdminAndOutsideKssoContext(HttpContext httpContext, UserManager userManager) {

        // Any null link in the chain (context, request or URI) falls through to false, so a call
        // without a request counts as outside the plugin path.
        boolean isKssoUrl = Option.of(httpContext)
                .flatMap(context -> Option.of(context.getRequest()))
                .map(HttpServletRequestFacade::of)
                .flatMap(request -> Option.of(request.getRequestURI()))
                .map(path -> path.contains(PluginKey.getPluginKeyBasepart()))
                .getOrElse(false);

        boolean isAdmin = Option.of(userManager)
                .map(UserManager::getRemoteUserKey)
                .exists(userManager::isSystemAdmin);

        return isAdmin && !isKssoUrl;

    }
}
