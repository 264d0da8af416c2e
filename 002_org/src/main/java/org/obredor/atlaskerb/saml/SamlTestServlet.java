/*
 * Serves an admin page for testing one identity provider's login, where the provider is picked by
 * the second-to-last path segment, and handles two form posts on that page. GET renders the
 * login-test template with the provider, its recorded tests and several URLs obtained from
 * IdpConfManager. POST either deletes a recorded test or stores notification email addresses, then
 * redirects.
 */
package org.obredor.atlaskerb.saml;

import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.obredor.atlaskerb.DateTool;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.IdpConfigurationBuilder;

@Scanned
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
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // The provider is looked up before the action is known. Only the notification branch uses
        // it, and that branch answers 404 when the provider is absent.
        String id = getId(req);
        IdpConfiguration idp = idpConfManager.getIdentityProviderById(id);
        String action = req.getParameter("action");
        if("delete".equals(action)) {
            String testId = req.getParameter("testId");
            idpConfManager.deleteTestDirectory(id, testId);
            // A relative redirect resolves against the request URL. It replaces the last path
            // segment with test and keeps the id segment in front of it.
            resp.sendRedirect("test");
        } else if("notification".equals(action)) {
            if(idp == null) {
                resp.sendError(404);
                return;
            }
            String notificationEmails = req.getParameter("notificationEmails");
            // The builder starts from the stored configuration. Only its notification emails are
            // set before the rebuilt configuration goes to updateIdpConfiguration.
            IdpConfigurationBuilder<?,?> builder = IdpConfigurationBuilder.ofGeneric(idp);
            builder.setNotificationEmails(notificationEmails);
            idpConfManager.updateIdpConfiguration(builder.build());
            // After saving, the browser goes to the shareable non-admin test URL for this provider
            // rather than back to the admin page.
            resp.sendRedirect(idpConfManager.getServiceProviderNonAdminTestURL(req, id));
        }
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        IdpConfiguration idp = idpConfManager.getIdentityProviderById(getId(request));

        if(idp == null) {
            response.sendError(404);
            return;
        }

        // These headers tell browsers and shared caches not to serve a stored copy, so the list of
        // recorded tests is fetched fresh each time.
        response.setHeader("Cache-Control", "private, max-age=0, no-cache");
        response.setContentType("text/html");

        Map<String,Object> model = newModel(request);
        model.put("menuItem", "providerTest");
        model.put("topMenu", "SAML");
        model.put("dateTool", new DateTool());
        model.put("isSystemAdmin", true);
        model.put("idp", idp);
        model.put("recordedTests", idpConfManager.getRecordedTests(idp.getId()));
        model.put("shareURL", idpConfManager.getServiceProviderNonAdminTestURL(request, idp.getId()));
        model.put("providerUrl", idpConfManager.getProviderAdminURL(idp.getId(), request));
        model.put("samlConfigUrl", idpConfManager.getIdpConfigUrl(request));
        model.put("loginUrl", idpConfManager.getServiceProviderLoginURL(request, idp.getId()));
        model.put("displayName", applicationProperties.getDisplayName());
        // ack is true whenever the parameter is present, even when its value is empty.
        model.put("ack",request.getParameter("ack") != null);
        renderer.render("templates/saml/login-test.vm", model, response.getWriter());
    }

    /**
     * Returns the segment before the last one. For path info /abc/test, cutting at the last slash
     * gives /abc, and the text after that string's last slash is abc. The path info must contain
     * at least one slash.
     */
    private String getId(HttpServletRequest req) {
        String p = req.getPathInfo();
        p = p.substring(0, p.lastIndexOf("/"));
        return p.substring(p.lastIndexOf("/")+1);
    }

}
