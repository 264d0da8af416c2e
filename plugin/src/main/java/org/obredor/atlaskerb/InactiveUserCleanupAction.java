/*
 * Renders the admin page for inactive user cleanup and handles its form posts. GET fills a fresh
 * model with the menu selection, license validity, the product's read-only state, context path and
 * display name, then renders the disable-inactive-users template. POST runs the inherited POST
 * handling and then redirects to userCleanup/inactiveUserCleanup.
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

public class InactiveUserCleanupAction extends RequireAdminServlet {

    private final KerbConfManager kerbConfManager;
    private final TemplateRenderer renderer;
    private final ApplicationProperties applicationProperties;
    private final Logger log = LoggerFactory.getLogger(InactiveUserCleanupAction.class);

    @Inject
    public InactiveUserCleanupAction(RequireAdminServletDependencyBucket bucket,
                                     @ComponentImport PluginAccessor pluginAccessor) {

        super(bucket);
        this.kerbConfManager = bucket.getKerbConfManager();
        this.renderer = bucket.getTemplateRenderer();
        this.applicationProperties=bucket.getApplicationProperties();
    }


    @Override
    protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        resp.setContentType("text/html");
        // The encoding is set before getWriter is called further down, since a servlet response
        // fixes its character encoding once the writer is obtained.
        resp.setCharacterEncoding(StandardCharsets.UTF_8.name());
        // getLicense returns an Option: with no license the page gets licenseValid false,
        // otherwise the license's own validity flag.
        Option<PluginLicense> license = kerbConfManager.getLicenseManager().getLicense();

        Map<String, Object> model = newModel(req);
        model.put("topMenu", "user-cleanup");
        model.put("menuItem", "inactiveUserCleanup");

        if (license.isDefined()) {
            model.put("licenseValid", license.get().isValid());
        } else {
            model.put("licenseValid", false);
        }

        model.put("isProductInReadOnlyMode", hostApp.isProductInReadOnlyMode());

        String contextPath = req.getContextPath();
        model.put("contextPath", contextPath);
        model.put("displayName", applicationProperties.getDisplayName());


        getTemplateRenderer().render("templates/common/disable-inactive-users.vm", model, resp.getWriter());
    }


    @Override
    protected void doPostKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        super.doPostKsso(req, resp);
        // Once the inherited handling returns, the browser is sent to the cleanup page with a
        // redirect, so it reloads by GET.
        resp.sendRedirect("userCleanup/inactiveUserCleanup");
    }
}
