/*
 * Base servlet that admits only signed-in users. Each request first gets a no-cache header. An
 * anonymous caller is then redirected to the host's login page with a return URI pointing back at
 * the original path, while a signed-in caller continues into the superclass dispatch. Subclasses
 * use newModel to seed a template model with the session's CSRF token, plugin keys and context
 * path.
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

public abstract class RequireLoggedInUserServlet extends HttpServletFacade {
    /**
     * Session attribute name that newModel reads and exposes to templates as krb_token.
     */
    public static final String KRB_CSRF_TOKEN_ATTR = "krb_csrf_token";

    private final UserManager userManager;
    private final com.atlassian.sal.api.auth.LoginUriProvider loginUriProvider;

    public RequireLoggedInUserServlet(UserManager userManager, LoginUriProvider loginUriProvider) {
        this.userManager = userManager;
        this.loginUriProvider = loginUriProvider;
    }

    /**
     * The header is set before the user check, so both the login redirect and the normal page
     * carry it.
     */
    @Override
    protected void serviceKsso(HttpServletRequestFacade request, HttpServletResponseFacade response) throws IOException {
        response.setHeader("Cache-Control", "private, max-age=0, no-cache");
        UserProfile remoteUser = userManager.getRemoteUser(request);

        // SAL gives null for an anonymous request, and that is the only case sent to login.
        if (remoteUser == null) {
            try {
                redirectToLogin(request, response);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        } else {
            super.serviceKsso(request, response);
        }

    }

    /**
     * Builds the return URI relative to the context. For example, context /jira, URI
     * /jira/plugins/servlet/x and query a=1 give /plugins/servlet/x?a=1.
     */
    protected void redirectToLogin(HttpServletRequestFacade request, HttpServletResponseFacade response) throws IOException {
        try {
            //remove context
            String path = request.getRequestURI().substring(request.getContextPath().length());
            String url = path;
            if (request.getQueryString() != null) {
                url = url + "?" + request.getQueryString();
            }
            // A query string that is not valid URI syntax is dropped from the return URI.
            URI returnUri;
            try {
                returnUri = new URI(url);
            } catch (URISyntaxException e) {
                returnUri = new URI(path);
            }

            String location = loginUriProvider.getLoginUri(returnUri).toString();
            response.sendRedirect(location);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds a new map on every call, so subclasses can add their own keys without touching
     * another request's model.
     */
    protected Map<String, Object> newModel(HttpServletRequestFacade req) {
        Map<String, Object> model = new HashMap<>();

        model.put("krb_token", req.getSessionKsso().getAttribute(RequireLoggedInUserServlet.KRB_CSRF_TOKEN_ATTR));

        String pluginKey = PluginKey.getPluginKey();
        model.put("pluginKey", pluginKey);
        model.put("pluginResource", pluginKey + ":entrypoint-atlaskerb");

        String contextPath = req.getContextPath();
        model.put("contextPath", contextPath);

        return model;
    }

}
