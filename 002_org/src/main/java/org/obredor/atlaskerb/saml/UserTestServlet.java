/*
 * Renders the per-identity-provider test page: the provider id is cut from the request path,
 * looked up, and a 404 is sent if it is unknown. Otherwise a model of flags, URLs, session token
 * and host mail settings is built and rendered through the Velocity template into the response.
 * The test link differs by protocol: OIDC providers get a URL prepared by the OIDC login
 * initiator, and all others get a relative "login?test" link.
 */
package org.obredor.atlaskerb.saml;

import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.obredor.atlaskerb.PluginKey;
import org.obredor.atlaskerb.TestKerberosAction;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.OidcProcedureFactoryWrapper;
import org.obredor.atlaskerb.identityproviders.oidc.InitiateOidcLogin;
import org.obredor.atlaskerb.identityproviders.oidc.OIDCIdpConfiguration;
import org.obredor.atlaskerb.identityproviders.oidc.OIDCStateCache;
import org.obredor.atlaskerb.identityproviders.oidc.ResumeOidcLoginServlet;
import org.obredor.atlaskerb.saml.util.ErrorPageRenderer;
import org.obredor.atlaskerb.utils.HttpUrlUtils;

@Scanned
public class UserTestServlet extends HttpServlet {

    private final TemplateRenderer renderer;
    private final ApplicationProperties applicationProperties;
    private final UserManager userManager;
    private final OIDCStateCache oidcStateCache;
    private final IdpConfManager idpConfManager;
    /**
     * Resolved once in the constructor from the factory, so every request uses the same
     * host-application adapter.
     */
    private final HostApp hostApp;
    private final OidcProcedureFactoryWrapper oidcProcedureFactoryWrapper;
    private final ErrorPageRenderer errorPageRenderer;

    @Inject
    public UserTestServlet(@ComponentImport TemplateRenderer renderer, @ComponentImport ApplicationProperties applicationProperties, @ComponentImport UserManager userManager, OIDCStateCache oidcStateCache, IdpConfManager idpConfManager, HostAppFactory hostAppFactory, OidcProcedureFactoryWrapper oidcProcedureFactoryWrapper, ErrorPageRenderer errorPageRenderer) {
        this.renderer = renderer;
        this.applicationProperties = applicationProperties;
        this.userManager = userManager;
        this.oidcStateCache = oidcStateCache;
        this.idpConfManager = idpConfManager;
        this.hostApp = hostAppFactory.getInstance();
        this.oidcProcedureFactoryWrapper = oidcProcedureFactoryWrapper;
        this.errorPageRenderer = errorPageRenderer;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String requestURI = req.getRequestURI();
        // The id is the segment between the last "/sp/" and the final "/", e.g.
        // ".../sp/abc123/test" gives "abc123".
        String id = requestURI.substring(requestURI.lastIndexOf("/sp/") + "/sp/".length(), requestURI.lastIndexOf("/"));
        IdpConfiguration idpConfiguration = idpConfManager.getIdentityProviderById(id);
        // An unknown id ends the request here, before any header or model work.
        if (idpConfiguration == null) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        IdpConfiguration.SSOProtocol ssoProtocol = idpConfiguration.getProtocol();

        // The page carries the session's CSRF token and login state, so it is kept out of shared
        // caches and revalidated on each load.
        resp.setHeader("Cache-Control", "private, max-age=0, no-cache");
        resp.setContentType("text/html");
        Map<String, Object> model = new HashMap<>();
        model.put("added", req.getParameter("added") != null);
        model.put("idp", idpConfiguration);
        model.put("ssoProtocol", ssoProtocol);
        String pluginKey = PluginKey.getPluginKey();
        model.put("pluginKey", pluginKey);
        model.put("pluginResource", pluginKey + ":atlaskerb");
        model.put("runtest", req.getParameter("runtest") != null);
        model.put("added", req.getParameter("added") != null);
        model.put("displayName", applicationProperties.getDisplayName());
        model.put("isSystemAdmin", isSystemAdmin(req));
        model.put("ack", req.getParameter("ack") != null);
        model.put("testID", req.getParameter("testID"));
        // "mailServerDefined" is only put in the model when SMTP is supported, so the template
        // finds it absent otherwise.
        boolean smtpSupported = hostApp.isSMTPSupported();
        model.put("mailSupported", smtpSupported);
        if (smtpSupported) {
            model.put("mailServerDefined", hostApp.isSMTPEnabled());
        }
        model.put("mailSettingsAction", idpConfManager.getServiceProviderTestURL(req, id));
        // getSession() creates a session if none exists, so the token is read from the same
        // session later requests will use.
        model.put("krb_token", req.getSession().getAttribute("krb_csrf_token"));
        model.put("testResultsURL", idpConfManager.getServiceProviderTestURL(req, id));
        model.put("shareURL", idpConfManager.getServiceProviderNonAdminTestURL(req, id));
        // For OIDC, InitiateOidcLogin.run is called with prepareTestUrl set to true, and its
        // return value becomes the test link; the null arguments are passed as they stand.
        if (idpConfiguration.isOIDC()) {
            String callbackUrl = ResumeOidcLoginServlet.getCallbackUrl(applicationProperties);
            boolean prepareTestUrl = true;
            model.put("testURL", InitiateOidcLogin.run(req, resp, (OIDCIdpConfiguration) idpConfiguration, idpConfManager, callbackUrl, null, null, prepareTestUrl, oidcStateCache, null, oidcProcedureFactoryWrapper, errorPageRenderer, userManager));
        } else {
            // A relative link, resolved by the browser against this page's path.
            model.put("testURL", "login?test");
        }
        model.put("is_logged_in", hostApp.isLoggedIn(req));

        // Runs before rendering, so anything it places in the model reaches the template.
        TestKerberosAction.checkSupportedBrowser(model, req.getHeader("User-Agent"));

        // Content type is set above before getWriter() is first called, which the servlet API
        // needs for it to take effect on the writer.
        renderer.render("templates/idp-usertest.vm", model, resp.getWriter());
    }

    /**
     * Delegates the admin check to HttpUrlUtils using the injected UserManager.
     */
    private boolean isSystemAdmin(HttpServletRequest request) {
        return HttpUrlUtils.isSystemAdmin(userManager, request);
    }

}
