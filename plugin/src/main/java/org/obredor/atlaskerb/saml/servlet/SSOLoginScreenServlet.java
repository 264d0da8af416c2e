/*
 * Serves the admin page for the federated SSO login screen. GET renders its template under the
 * SAML menu. POST switches federated SSO off or on through IdpConfManager and then redirects to
 * the provider list.
 */
package org.obredor.atlaskerb.saml.servlet;

import com.atlassian.templaterenderer.TemplateRenderer;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.Map;

import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.saml.IdpConfManager;

public class SSOLoginScreenServlet extends RequireAdminServlet {
    private final TemplateRenderer templateRenderer;
    private final IdpConfManager idpConfManager;

    @Inject
    public SSOLoginScreenServlet(RequireAdminServletDependencyBucket bucket) {
        super(bucket);
        this.templateRenderer = bucket.getTemplateRenderer();
        this.idpConfManager = bucket.getIdpConfManager();
    }

    @Override
    protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        resp.setContentType("text/html");

        final Map<String, Object> model = newModel(req);

        model.put("topMenu", "SAML");
        model.put("menuItem", "loginScreen");

        try {
            templateRenderer.render("templates/saml/saml-login-screen.vm", model, resp.getWriter());
        } catch (IOException e) {
            // The checked IOException is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    @Override
    protected void doPostKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        // If both parameters are sent, disable runs first and enable second, so SSO ends up
        // enabled.
        if (req.getParameter("disable") != null) {
            idpConfManager.setFederatedSsoEnabled(false);
        }
        if (req.getParameter("enable") != null) {
            idpConfManager.setFederatedSsoEnabled(true);
        }
        // The relative redirect happens on every POST, even when neither parameter is present.
        resp.sendRedirect("providers");
    }
}
