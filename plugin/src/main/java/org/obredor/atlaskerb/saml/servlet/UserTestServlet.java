/*
 * Renders the login test page for a provider. It is marked @UnrestrictedAccess and extends
 * HttpServletFacade directly rather than RequireAdminServlet. The provider id is parsed from the
 * request path instead of through IdpServletUtil. The model combines query flags, the host app's
 * mail and login state, provider URLs, a session CSRF token and browser-support data from the
 * User-Agent. The model is then rendered with the test template.
 */
package org.obredor.atlaskerb.saml.servlet;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.obtetro.servlet.http.HttpServletFacade;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import io.vavr.control.Option;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.obredor.atlaskerb.PluginKey;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.kerberos.servlet.TestKerberosAction;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.utils.HttpUrlUtils;

@UnrestrictedAccess
public class UserTestServlet extends HttpServletFacade {

    private final TemplateRenderer renderer;
    private final ApplicationProperties applicationProperties;
    private final UserManager userManager;
    private final IdpConfManager idpConfManager;
    private final HostApp hostApp;

    /**
     * Dependencies are injected one by one because this class does not take the admin dependency
     * bucket. The HostApp is resolved once from its factory.
     */
    @Inject
    public UserTestServlet(
            @ComponentImport TemplateRenderer renderer,
            @ComponentImport ApplicationProperties applicationProperties,
            @ComponentImport UserManager userManager,
            IdpConfManager idpConfManager,
            HostAppFactory hostAppFactory) {
        this.renderer = renderer;
        this.applicationProperties = applicationProperties;
        this.userManager = userManager;
        this.idpConfManager = idpConfManager;
        hostApp = hostAppFactory.getInstance();
    }

    @UnrestrictedAccess
    protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        String requestURI = req.getRequestURI();
        // Takes the segment between the last "/sp/" and the last "/". For "/a/sp/abc/test", "/sp/"
        // is at 2, so the start is 6 and the last "/" is at 9, giving "abc". If the end comes
        // before the start, substring throws StringIndexOutOfBoundsException.
        String idpId = requestURI.substring(requestURI.lastIndexOf("/sp/") + "/sp/".length(), requestURI.lastIndexOf("/"));
        IdpConfiguration idpConfiguration = idpConfManager.getIdentityProviderById(idpId);
        if (idpConfiguration == null) {
            resp.sendError(404);
            return;
        }
        IdpConfiguration.Protocol protocol = idpConfiguration.getProtocol();
        // Both flags depend only on whether the parameter is present, not on its value.
        boolean isRunTest=Option.of(req.getParameter("runtest")).isDefined();
        boolean isAck=Option.of(req.getParameter("ack")).isDefined();
        String unsafeTestId = req.getParameter("testID"); // Do not print test in non-escaped context
        // Test results change between runs, so private plus no-cache keeps the page from being
        // served from a cache.
        resp.setHeader("Cache-Control", "private, max-age=0, no-cache");
        resp.setContentType("text/html");
        Map<String,Object> model = new HashMap<>();
        model.put("added", req.getParameter("added") != null);
        model.put("idp", idpConfiguration);
        model.put("ssoProtocol", protocol);
        String pluginKey = PluginKey.getPluginKey();
        model.put("pluginKey", pluginKey);
        model.put("pluginResource",pluginKey + ":entrypoint-atlaskerb");
        model.put("runtest", isRunTest);
        model.put("added", req.getParameter("added") != null);
        model.put("displayName", applicationProperties.getDisplayName());
        // Unlike SamlTestServlet, this page computes the admin flag from the current user.
        model.put("isSystemAdmin", HttpUrlUtils.isSystemAdmin(userManager, req));
        model.put("ack", isAck);
        model.put("testID", unsafeTestId);
        boolean smtpSupported = hostApp.isSMTPSupported();
        model.put("mailSupported", smtpSupported);
        // mailServerDefined is added only when SMTP is supported, so the template finds no value
        // for it otherwise.
        if (smtpSupported) {
            model.put("mailServerDefined", hostApp.isSMTPEnabled());
        }
        // The mail settings form posts to the same test URL that is also passed as testResultsURL.
        model.put("mailSettingsAction", idpConfManager.getServiceProviderTestUrl(req, idpId));
        // The session's krb_csrf_token attribute is handed to the template so its forms can send
        // the token back.
        model.put("krb_token", req.getSessionKsso().getAttribute("krb_csrf_token"));
        model.put("testResultsURL", idpConfManager.getServiceProviderTestUrl(req,idpId));
        model.put("overviewUrl", idpConfManager.getProviderOverviewUrl(req,idpId));
        model.put("shareURL",  idpConfManager.getServiceProviderNonAdminTestUrl(req, idpId));
        // The relative "login?test" resolves against this page's path.
        model.put("testURL", "login?test");
        model.put("is_logged_in", hostApp.isLoggedIn(req));
        // The model and the User-Agent header are passed to checkSupportedBrowser before
        // rendering.
        TestKerberosAction.checkSupportedBrowser(model, req.getHeader("User-Agent"));
        renderer.render("templates/idp-login-test/idp-login-test.vm", model, resp.getWriter());
    }

}
