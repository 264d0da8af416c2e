/*
 * Servlet base that lets a request through only when a remote user is logged in. Anonymous
 * requests are redirected to the login page with a return URI pointing back to the requested page.
 * Logged-in requests pass to the HttpServletFacade superclass. newModel builds the base template
 * model from the CSRF token stored in the session under KRB_CSRF_TOKEN_ATTR.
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
     * Session attribute key shared with RequireAdminServletCleanup, which writes the token under
     * it; newModel here only reads it.
     */
    public static final String KRB_CSRF_TOKEN_ATTR = "krb_csrf_token";

    private final UserManager userManager;
    private final LoginUriProvider loginUriProvider;

    public RequireLoggedInUserServlet(UserManager userManager, LoginUriProvider loginUriProvider) {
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
            // Strips the context path so the return URI is relative to the application: a request
            // URI of /jira/plugins/servlet/x with context /jira gives /plugins/servlet/x. It
            // relies on the request URI starting with the context path.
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
                // If the bare path is itself not valid URI syntax, this throws to the outer catch
                // and surfaces as a RuntimeException.
                returnUri = new URI(path);
            }
            String location = loginUriProvider.getLoginUri(returnUri).toString();

            response.sendRedirect(location);
        } catch (URISyntaxException ex) {
            throw new RuntimeException(ex);
        }
    }

    protected Map<String, Object> newModel(HttpServletRequestFacade req) {
        Map<String, Object> model = new HashMap<>();
        // Null when no token has been stored in the session yet; this class never writes one
        // itself.
        model.put("krb_token", req.getSessionKsso().getAttribute(KRB_CSRF_TOKEN_ATTR));
        String pluginKey = PluginKey.getPluginKey();
        model.put("pluginKey", pluginKey);
        model.put("pluginResource", pluginKey + ":entrypoint-atlaskerb");
        String contextPath = req.getContextPath();
        model.put("contextPath", contextPath);
        return model;
    }
}
