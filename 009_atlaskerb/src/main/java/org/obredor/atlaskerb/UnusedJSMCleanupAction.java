/*
 * Admin page for the unused-JSM cleanup, built on RequireAdminServletCleanup so it inherits the
 * admin, CSRF and web sudo checks. GET takes the shared model from newModel, overrides the menu
 * values and adds license and read-only flags, then renders the inactive-user template. POST runs
 * the inherited config update and redirects back to the cleanup page.
 */
package org.obredor.atlaskerb;

import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import jakarta.inject.Inject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnusedJSMCleanupAction extends RequireAdminServletCleanup {

    private final KerbConfManager kerbConfManager;
    private final TemplateRenderer renderer;
    private final ApplicationProperties applicationProperties;

    private final Logger log = LoggerFactory.getLogger(UnusedJSMCleanupAction.class);

    @Inject
    public UnusedJSMCleanupAction(RequireAdminServletDependencyBucketCleanup bucket,
                                  @ComponentImport PluginAccessor pluginAccessor) {
        super(bucket);
        this.kerbConfManager = bucket.getKerbConfManager();
        this.renderer = bucket.getTemplateRenderer();
        this.applicationProperties = bucket.getApplicationProperties();
    }

    protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        resp.setContentType("text/html");
        resp.setCharacterEncoding(StandardCharsets.UTF_8.name());

        Map<String, Object> model = newModel(req);

        // Overwrites the topMenu and menuItem values that newModel derived from the URI, so this
        // page always highlights the dashboard entry.
        model.put("topMenu", "dashboard");
        model.put("menuItem", "unusedJSMCleanup");
        String contextPath = req.getContextPath();
        model.put("contextPath", contextPath);
        model.put("displayName", applicationProperties.getDisplayName());

        try {
            // get on an empty license option throws. The catch then logs the error, and both
            // pluginLicense_isValid and isProductInReadOnlyMode are left out of the model, since
            // the second put comes after the failing line.
            PluginLicense license = (PluginLicense) this.kerbConfManager.getLicenseManager().getLicense().get();
            model.put("pluginLicense_isValid", license.isValid());
            model.put("isProductInReadOnlyMode", hostApp.isProductInReadOnlyMode());
        } catch (Exception e) {
            log.error("Error getting license", e);
        }

        getTemplateRenderer().render("templates/common/disable-inactive-users.vm", model, resp.getWriter());
    }

    @Override
    protected void doPostKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        // The inherited handler swallows update errors, so the redirect below is sent even when
        // the update fails.
        super.doPostKsso(req, resp);
        // A relative location, which the servlet container resolves against the current request
        // URL.
        resp.sendRedirect("userCleanup/unusedJSMCleanup");
    }
}
