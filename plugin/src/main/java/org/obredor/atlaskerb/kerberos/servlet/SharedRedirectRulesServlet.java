/*
 * Shows and saves the shared redirect settings page. GET starts from the model given by
 * `newModel`, adds menu markers and the current values read from `kerbConfManager` and the
 * inherited `idpConfManager`, and renders a Velocity template. POST reads the submitted form
 * fields, writes them back through the same two managers, and replies with a short HTML
 * confirmation.
 */
package org.obredor.atlaskerb.kerberos.servlet;

import com.atlassian.templaterenderer.TemplateRenderer;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.Map;

import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;

public class SharedRedirectRulesServlet extends RequireAdminServlet {
    private final KerbConfManager kerbConfManager;
    private final TemplateRenderer renderer;

    @Inject
    public SharedRedirectRulesServlet(RequireAdminServletDependencyBucket bucket) {
        super(bucket);
        this.kerbConfManager = bucket.getKerbConfManager();
        this.renderer = bucket.getTemplateRenderer();
    }

    protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        Map<String, Object> model = newModel(req);

        model.put("topMenu", "SAML");
        model.put("menuItem", "shared-redirect-rules");
        model.put("shouldUseLegacyLoginExperience", hostApp.shouldUseLegacyLoginExperience());
        // The model key differs from the getter's name, but POST reads back a form field of this
        // same key, so the template must use this name for the two to match.
        model.put("instantlyRedirectBasedOnRememberedUsername", this.kerbConfManager.shouldHideUsernameField());
        model.put("redirectProgressDelay", this.idpConfManager.getRedirectProgressDelay());
        model.put("usernamePasswordLinkEnabled", this.idpConfManager.isUsernamePasswordLinkEnabled());

        resp.setContentType("text/html");
        renderer.render("templates/atlaskerb/shared-redirect-rules.vm", model, resp.getWriter());
    }

    @Override
    protected void doPostKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        String instantlyRedirectBasedOnRememberedUsername = req.getParameter("instantlyRedirectBasedOnRememberedUsername");
        // A checkbox sends no field when unchecked, so absence means false and any value, even an
        // empty one, means true.
        this.kerbConfManager.setShouldHideUsernameField(instantlyRedirectBasedOnRememberedUsername != null);

        String redirectProgressDelay = req.getParameter("redirectProgressDelay");
        // If the field is absent, the stored delay is left unchanged; the raw string is passed on
        // unparsed.
        if (redirectProgressDelay != null) {
            this.idpConfManager.setRedirectProgressDelay(redirectProgressDelay);
        }

        String usernamePasswordLinkEnabled = req.getParameter("usernamePasswordLinkEnabled");
        this.idpConfManager.setUsernamePasswordLinkEnabled(usernamePasswordLinkEnabled != null);

        sendSuccess(resp);
    }

    /**
     * Sends a 200 status with a fixed HTML body.
     */
    private static void sendSuccess(HttpServletResponseFacade response) throws IOException {
        response.setStatus(200);
        response.getWriter().print("<html>" +
                "Settings was saved" +
                "</html>");
    }
}
