/*
 * An admin page that shows whether SAML login is on and turns it on or off. GET fills the base
 * model with menu markers and the current enabled flag, then renders the login-screen template.
 * POST switches the flag according to the submitted "enable" or "disable" parameter, then
 * redirects to the providers page.
 */
package org.obredor.atlaskerb.saml;

import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;

@Scanned
public class SSOLoginScreenServlet extends RequireAdminServlet {

    private final TemplateRenderer templateRenderer;
    private final IdpConfManager idpConfManager;

    /**
     * Takes the template renderer and IdP configuration from the same dependency bucket the base
     * servlet uses.
     */
    @Inject
    public SSOLoginScreenServlet(RequireAdminServletDependencyBucket bucket) {

        super(bucket);
        this.templateRenderer = bucket.getTemplateRenderer();
        this.idpConfManager = bucket.getIdpConfManager();
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        resp.setContentType("text/html");

        // Starts from the base class model so the shared page data is present before the
        // page-specific keys are added.
        Map<String,Object> model = newModel(req);

        model.put("topMenu", "SAML");
        model.put("menuItem", "loginScreen");
        model.put("samlEnabled", idpConfManager.isSamlEnabled());

        templateRenderer.render("templates/saml/saml-login-screen.vm", model, resp.getWriter());

    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        // Only whether the parameter is present matters, not its value. If both are sent, disable
        // runs first and enable wins.
        if(req.getParameter("disable") != null) {

            idpConfManager.setSamlEnabled(false);
        }

        if(req.getParameter("enable") != null) {

            idpConfManager.setSamlEnabled(true);
        }

        // A relative redirect, resolved against the current servlet path.
        resp.sendRedirect("providers");
    }
}
