/*
 * Shows and changes the CSRF origin check setting on an admin page. A GET builds a template model
 * from newModel plus values read from KerbConfManager and renders enableCsrfOriginCheck.vm. A POST
 * first runs the parent's doPostKsso, then stores the checkbox state through KerbConfManager and
 * redirects back. The GET that follows the redirect therefore reads back the value the POST just
 * stored.
 */
package org.obredor.atlaskerb.security;

import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigureCsrfCheckServlet extends RequireAdminServlet {
    private final KerbConfManager kerbConfManager;
    private final TemplateRenderer renderer;
    private final ApplicationProperties applicationProperties;
    private final Logger log = LoggerFactory.getLogger(ConfigureCsrfCheckServlet.class);

    @Inject
    public ConfigureCsrfCheckServlet(RequireAdminServletDependencyBucket dependencyBucket, @ComponentImport PluginAccessor pluginAccessor) {
        // The parent receives the same bucket that the fields below are taken from.
        super(dependencyBucket);

        this.kerbConfManager = dependencyBucket.getKerbConfManager();
        this.renderer = dependencyBucket.getTemplateRenderer();
        this.applicationProperties = dependencyBucket.getApplicationProperties();
    }

    protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        Map<String, Object> model = newModel(req);
        model.put("topMenu", "dashboard");
        model.put("menuItem", "csrfcheck");

        // This is read fresh on every GET, so the page reflects whatever the last POST stored.
        model.put("isCsrfOriginCheckEnabled", kerbConfManager.isCsrfOriginCheckEnabled());
        String contextPath = req.getContextPath();
        model.put("contextPath", contextPath);
        model.put("homeDirectory", kerbConfManager.getKerberosHomeDirectoryPath());
        model.put("displayName", applicationProperties.getDisplayName());

        StringBuilder sb = new StringBuilder();
        for(String path : kerbConfManager.getRequireLoginExcludedPaths()) {
            sb.append(path).append("\n");
        }

        // The content type is set before getWriter is called and before rendering writes any
        // output.
        resp.setContentType("text/html");
        renderer.render("templates/atlaskerb/enableCsrfOriginCheck.vm", model, resp.getWriter());
    }


    @Override
    protected void doPostKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        // The parent's POST handling runs before this setting is written.
        super.doPostKsso(req, resp);

        // A checked HTML checkbox submits "on", and an unchecked one sends no parameter.
        // StringUtils.equals accepts null, so a missing parameter gives false rather than an
        // exception.
        boolean isCsrfOriginCheckEnabled = StringUtils.equals("on", req.getParameter("isCsrfOriginCheckEnabled"));
        kerbConfManager.setCsrfOriginCheckEnabled(isCsrfOriginCheckEnabled);

        // The relative target resolves against the current request URL, so the browser comes back
        // to this page with a GET.
        resp.sendRedirect("csrfcheck");

    }
}
