/*
 * Admin page for the unused JSM cleanup. GET renders disable-inactive-users.vm in UTF-8 with menu
 * keys, the host display name and whether the plugin license is valid. POST runs the superclass
 * POST handling first and then redirects to userCleanup/unusedJSMCleanup, relative to the current
 * URL. KerbConfManager, the renderer and ApplicationProperties are taken from the shared
 * dependency bucket at construction.
 */
package org.obredor.atlaskerb;

import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import jakarta.inject.Inject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnusedJSMCleanupAction  extends RequireAdminServlet {

    private final KerbConfManager kerbConfManager;
    private final com.atlassian.templaterenderer.TemplateRenderer renderer;
    private final com.atlassian.sal.api.ApplicationProperties applicationProperties;
    private final Logger  log = LoggerFactory.getLogger(UnusedJSMCleanupAction.class);

    @Inject
    public UnusedJSMCleanupAction(RequireAdminServletDependencyBucket bucket, @ComponentImport PluginAccessor pluginAccessor) {
        super(bucket);

        // These references are copied once from the bucket, so they are the same instances the
        // other admin servlets use.
        this.kerbConfManager = bucket.getKerbConfManager();
        this.renderer = bucket.getTemplateRenderer();
        this.applicationProperties = bucket.getApplicationProperties();
    }

    protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        resp.setContentType("text/html");
        // Set before getWriter is called, because a writer's charset is fixed once it has been
        // obtained.
        resp.setCharacterEncoding(StandardCharsets.UTF_8.name());

        // UPM returns an Option. An absent license renders as licenseValid false, and a present
        // one uses its own isValid result.
        Option<PluginLicense> license = kerbConfManager.getLicenseManager().getLicense();
        Map<String, Object> model = newModel(req);
            model.put("topMenu", "user-cleanup");
            model.put("menuItem", "unusedJSMCleanup");
        if (license.isDefined()) {
            model.put("licenseValid", license.get().isValid());
        } else {
            model.put("licenseValid", false);
        }
        String contextPath = req.getContextPath();
        model.put("contextPath", contextPath);
        model.put("displayName", applicationProperties.getDisplayName());
        getTemplateRenderer().render("templates/common/disable-inactive-users.vm", model, resp.getWriter());
    }

    @Override
    protected void doPostKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        // The superclass POST handling runs to completion before the redirect is sent.
        super.doPostKsso(req, resp);
        resp.sendRedirect("userCleanup/unusedJSMCleanup");
    }
}
