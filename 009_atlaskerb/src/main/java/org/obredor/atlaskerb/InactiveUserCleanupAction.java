/*
 * Admin-only servlet for the basic inactive-user cleanup page. GET adds menu state, the context
 * path, license validity, the host's read-only status and the application display name to the base
 * model, then renders a Velocity template to the response. POST runs the inherited handling and
 * then redirects back to this page.
 */
package org.obredor.atlaskerb;

import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import jakarta.inject.Inject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InactiveUserCleanupAction extends RequireAdminServletCleanup {

    private final KerbConfManager kerbConfManager;
    private final TemplateRenderer renderer;
    private final ApplicationProperties applicationProperties;
    private final Logger log = LoggerFactory.getLogger(InactiveUserCleanupAction.class);

    @Inject
    public InactiveUserCleanupAction(
            RequireAdminServletDependencyBucketCleanup dependencyBucket,
            @ComponentImport PluginAccessor pluginAccessor) {
        super(dependencyBucket);
        this.kerbConfManager = dependencyBucket.getKerbConfManager();
        this.renderer = dependencyBucket.getTemplateRenderer();
        this.applicationProperties = dependencyBucket.getApplicationProperties();

    }


    @Override
    protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {

        resp.setContentType("text/html");
        resp.setCharacterEncoding(StandardCharsets.UTF_8.name());

        // newModel from the base class supplies the starting map that the page-specific keys below
        // are added to.
        final Map<String, Object> model = newModel(req);
        model.put("topMenu", "dashboard");
        model.put("menuItem", "inactiveUserCleanup");
        final String contextPath = req.getContextPath();
        model.put("contextPath", contextPath);

        // Both puts share one try, so any failure while reading the license also skips
        // isProductInReadOnlyMode. The error is only logged, and the page still renders without
        // those keys.
        try {
            model.put("pluginLicense_isValid", kerbConfManager.getLicenseManager().getLicense().get().isValid());
            model.put("isProductInReadOnlyMode", hostApp.isProductInReadOnlyMode());
        } catch (Exception e) {
            log.error("Error getting license", e);
        }


        model.put("displayName", applicationProperties.getDisplayName());

        // Content type and UTF-8 encoding were set before the writer is obtained, so the template
        // output uses that charset.
        getTemplateRenderer().render("templates/common/disable-inactive-users.vm", model, resp.getWriter());

    }

    @Override
    protected void doPostKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        // The inherited POST handling runs first, and the redirect path is relative to the current
        // URL.
        super.doPostKsso(req, resp);
        resp.sendRedirect("userCleanup/inactiveUserCleanup");
    }
}
