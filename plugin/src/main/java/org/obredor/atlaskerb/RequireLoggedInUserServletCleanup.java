/*
 * Servlet base that admits only requests with a logged-in remote user. Anonymous requests go to
 * the login page with the requested path and query as the return URI. Logged-in requests go on to
 * the HttpServletFacade superclass. newModel supplies the base template values, including the CSRF
 * token read from the session.
 */
package org.obredor.atlaskerb;

import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.obtetro.servlet.http.HttpServletFacade;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

public abstract class RequireLoggedInUserServletCleanup extends HttpServletFacade {
    /**
     * Same string as RequireLoggedInUserServlet.KRB_CSRF_TOKEN_ATTR, so both classes read the same
     * session attribute.
     */
    public static final String KRB_CSRF_TOKEN_ATTR = "krb_csrf_token";

    private final UserManager userManager;
    private final LoginUriProvider loginUriProvider;

    public RequireLoggedInUserServletCleanup(UserManager userManager, LoginUriProvider loginUriProvider) {
        this.userManager = userManager;
        this.loginUriProvider = loginUriProvider;
    }

    @Override
    protected void serviceKsso(HttpServletRequestFacade request, HttpServletResponseFacade response) throws IOException {
        response.setHeader("Cache-Control", "private, max-age=0, no-cache");
        UserProfile remoteUser = userManager.getRemoteUser(request);
        if (remoteUser == null) {
            redirectToLogin(HttpServletRequestFacade.of(request), HttpServletResponseFacade.of(response));
            return;
        }

        super.serviceKsso(HttpServletRequestFacade.of(request), HttpServletResponseFacade.of(response));
    }

    protected void redirectToLogin(HttpServletRequestFacade request, HttpServletResponseFacade response) throws IOException {
        try {
            // Path relative to the context: /jira/plugins/servlet/x under context /jira becomes
            // /plugins/servlet/x.
            String url = request.getRequestURI().substring(request.getContextPath().length());
            if (request.getQueryString() != null) {
                url = url + "?" + request.getQueryString();
            }
            // A path or query that is not valid URI syntax throws here and ends up as a
            // RuntimeException, so no redirect is sent.
            URI returnUri = new URI(url);
            String location = loginUriProvider.getLoginUri(returnUri).toString();

            response.sendRedirect(location);
        } catch (URISyntaxException ex) {
            throw new RuntimeException(ex);
        }
    }

    protected Map<String, Object> newModel(HttpServletRequestFacade req) {
        Map<String, Object> model = new HashMap<>();
        // Null when nothing has stored a token in the session yet; this class never creates one.
        model.put("krb_token", req.getSessionKsso().getAttribute(KRB_CSRF_TOKEN_ATTR));
        String pluginKey = PluginKey.getPluginKey();
        model.put("pluginKey", pluginKey);
        model.put("pluginResource", pluginKey + ":entrypoint-atlaskerb");
        String contextPath = req.getContextPath();
        model.put("contextPath", contextPath);
        return model;
    }
}
