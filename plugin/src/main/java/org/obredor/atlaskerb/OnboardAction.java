/*
 * Admin-only servlet that drives the onboarding wizard by rendering one template with a step name
 * chosen from the request. A GET always shows the start step. A POST first turns off the welcome
 * message, then picks the next step from which submit parameter is present: skip redirects to the
 * dashboard, start shows the provider-type step, saml shows the SAML identity provider step, and
 * anything else redirects back to the onboarding page. Both rendering paths go through showStep,
 * which fills the shared model with the display name, the provider kinds and the step name.
 */
package org.obredor.atlaskerb;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;

import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.Map;

import org.obredor.atlaskerb.connector.ConnectorConfManager;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.saml.IdpConfManager;

public class OnboardAction extends RequireAdminServlet
{
    private final TemplateRenderer renderer;
    private final ApplicationProperties applicationProperties;
    private final IdpConfManager idpConfManager;
    private final PluginLicenseManager pluginLicenseManager;
    private final HostApp hostApp;
    private final ConnectorConfManager connectorConfManager;
    private final KerbConfManager kerbConfManager;

    @Inject
    public OnboardAction(RequireAdminServletDependencyBucket bucket)
    {
        super(bucket);
        this.renderer = bucket.getTemplateRenderer();
        this.applicationProperties = bucket.getApplicationProperties();
        this.idpConfManager = bucket.getIdpConfManager();
        this.pluginLicenseManager = bucket.getPluginLicenseManager();
        this.hostApp = bucket.getHostApp();
        this.connectorConfManager = bucket.getConnectorConfManager();
        this.kerbConfManager = bucket.getKerbConfManager();
    }

    @Override
    protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException
    {
        showStep(req, resp, "start");
    }

    private void showStep(HttpServletRequestFacade req, HttpServletResponseFacade resp, String step) throws IOException
    {
        Map<String, Object> model = newModel(req);

        // Both configuration managers read their state before the template is rendered.
        idpConfManager.readState();
        connectorConfManager.readState();

        resp.setContentType("text/html");
        model.put("displayName", applicationProperties.getDisplayName());
        model.put("providerKinds", IdpConfiguration.Kind.values());
        model.put("onboardStep", step);

        // The template selects what to show from onboardStep, which is "start", "type" or
        // "samlIdp" depending on the caller.
        renderer.render("templates/atlaskerb/onboard.vm", model, resp.getWriter());
    }

    @Override
    protected void doPostKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException
    {
        boolean onboardSkip = req.getParameter("onboard_skip") != null;
        boolean onboardStart = req.getParameter("onboard_start") != null;
        boolean onboardSaml = req.getParameter("onboard_saml") != null;

        // This runs for every POST, including the fallback redirect, so any submission hides the
        // welcome message.
        kerbConfManager.setShowWelcomeMessage(false);

        // Parameters are checked in this order, so skip wins when several are sent together.
        if (onboardSkip)
        {
            resp.sendRedirect("dashboard");
        }
        else if (onboardStart)
        {
            showStep(req, resp, "type");
        }
        else if (onboardSaml)
        {
            showStep(req,resp,"samlIdp");
        }

        else
        {
            // A POST with none of the known parameters returns to the wizard's first page.
            resp.sendRedirect("onboard");
        }
    }
}
