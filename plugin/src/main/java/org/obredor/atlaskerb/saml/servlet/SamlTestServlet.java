/*
 * Builds the per-provider login test overview page and handles its two form actions. GET and POST
 * both resolve the provider from the id that IdpServletUtil.getId reads from the request. GET
 * fills a model with the provider, its recorded tests and several provider URLs, then renders the
 * overview template. POST either deletes one recorded test or saves notification e-mail addresses
 * on the provider, then redirects the browser.
 */
package org.obredor.atlaskerb.saml.servlet;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.Map;

import org.obredor.atlaskerb.DateTool;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.IdpConfigurationBuilder;
import org.obredor.atlaskerb.saml.IdpConfManager;

public class SamlTestServlet extends RequireAdminServlet {
    private final TemplateRenderer renderer;
    private final IdpConfManager idpConfManager;

    private final ApplicationProperties applicationProperties;

    @Inject
    public SamlTestServlet(RequireAdminServletDependencyBucket bucket) {
        super(bucket);
        this.renderer = bucket.getTemplateRenderer();
        this.idpConfManager = bucket.getIdpConfManager();
        this.applicationProperties = bucket.getApplicationProperties();
    }

    @Override
    protected void doPostKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        String id = IdpConfManager.IdpServletUtil.getId(req);
        IdpConfiguration idp = idpConfManager.getIdentityProviderById(id);
        String action = req.getParameter("action");
        // Deletion uses the posted id and testId as given. The relative redirect "test" resolves
        // against the current path, so the browser lands back on this overview.
        if ("delete".equals(action)) {
            String testId = req.getParameter("testId");
            idpConfManager.deleteTestDirectory(id, testId);
            resp.sendRedirect("test");
        } else if ("notification".equals(action)) {
            // Only the notification branch needs the stored configuration, because it rebuilds it.
            if (idp == null) {
                resp.sendError(404);
                return;
            }
            String notificationEmails = req.getParameter("notificationEmails");
            // The builder starts from the current provider, and only the notification addresses
            // are set before the result is built and stored.
            IdpConfigurationBuilder<?, ?> builder = IdpConfigurationBuilder.ofGeneric(idp);
            builder.setNotificationEmails(notificationEmails);
            idpConfManager.updateIdpConfiguration(builder.build());
            // After saving, the browser goes to the provider's non-admin test URL rather than back
            // to this page.
            resp.sendRedirect(idpConfManager.getServiceProviderNonAdminTestUrl(req, id));
        }
    }

    protected void doGetKsso(HttpServletRequestFacade request, HttpServletResponseFacade response) throws IOException {
        IdpConfiguration idp = idpConfManager.getIdentityProviderById(IdpConfManager.IdpServletUtil.getId(request));
        // An unknown or missing id ends with a 404 before any header or model is written.
        if (idp == null) {
            response.sendError(404);
            return;
        }
        // The recorded tests change after each run, so private plus no-cache stops browsers and
        // shared caches from showing a stale list.
        response.setHeader("Cache-Control", "private, max-age=0, no-cache");
        response.setContentType("text/html");
        Map<String, Object> model = newModel(request);
        model.put("menuItem", "providerTest");
        model.put("topMenu", "SAML");
        model.put("dateTool", new DateTool());
        // This page sets the flag to a constant true; UserTestServlet computes it from the current
        // user instead.
        model.put("isSystemAdmin", true);
        model.put("idp", idp);
        model.put("recordedTests", idpConfManager.getRecordedTests(idp.getId()));
        model.put("shareURL", idpConfManager.getServiceProviderNonAdminTestUrl(request, idp.getId()));
        model.put("providerUrl", idpConfManager.getProviderAdminUrl(idp.getId(), request));
        model.put("samlConfigUrl", idpConfManager.getIdpConfigUrl(request));
        model.put("loginUrl", idpConfManager.getServiceProviderLoginUrl(request, idp.getId()));
        model.put("displayName", applicationProperties.getDisplayName());
        // Only presence counts, so both ?ack and ?ack=0 give true.
        model.put("ack", (request.getParameter("ack") != null));
        renderer.render("templates/idp-login-test/test-overview.vm", model, response.getWriter());
    }

}
