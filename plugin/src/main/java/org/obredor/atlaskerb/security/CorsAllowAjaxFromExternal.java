/*
 * Admin servlet page for the list of allowed host names used for security headers. A GET builds a
 * template model from the configuration manager and renders it as HTML. A POST removes and/or adds
 * one host name, then redirects back so the updated list is shown. Any exception during a POST is
 * turned into an error response and logged instead of a redirect.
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
import org.obredor.atlaskerb.utils.HttpUrlUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Admin page that lists, adds and removes the allowed host names for security headers.
 */
public class CorsAllowAjaxFromExternal extends RequireAdminServlet {
    /**
     * Source of every configuration value shown on the page and the target of both add and remove
     * writes.
     */
    private final KerbConfManager kerbConfManager;
    private final TemplateRenderer renderer;
    private final ApplicationProperties applicationProperties;
    private final Logger log = LoggerFactory.getLogger(CorsAllowAjaxFromExternal.class);


    /**
     * All collaborators come from the shared dependency bucket; the same bucket is also handed to
     * the superclass.
     */
    @Inject
    public CorsAllowAjaxFromExternal(RequireAdminServletDependencyBucket dependencyBucket, @ComponentImport PluginAccessor pluginAccessor) {
        super(dependencyBucket);

        this.kerbConfManager = dependencyBucket.getKerbConfManager();
        this.renderer = dependencyBucket.getTemplateRenderer();
        this.applicationProperties = dependencyBucket.getApplicationProperties();
    }

    /**
     * Starts from the base model for the request, then adds menu keys that tell the template which
     * navigation entry is active.
     */
    protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        Map<String, Object> model = newModel(req);
        model.put("topMenu", "dashboard");
        model.put("menuItem", "allow-ajax-from-external");
        model.put("contextPath", req.getContextPath());
        model.put("homeDirectory", kerbConfManager.getKerberosHomeDirectoryPath());
        model.put("displayName", applicationProperties.getDisplayName());
        model.put("securityHeaderAllowedHostNames", kerbConfManager.getSecurityHeaderAllowedHostNames());

        StringBuilder sb = new StringBuilder();
        for(String path : kerbConfManager.getRequireLoginExcludedPaths()) {
            sb.append(path).append("\n");
        }

        // Set before getWriter is called, because the servlet API ignores a character encoding
        // that is set after the writer is obtained.
        resp.setContentType("text/html");
        renderer.render("templates/atlaskerb/cors-allow-ajax-from-external.vm", model, resp.getWriter());
    }

    @Override
    protected void doPostKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        // The superclass handling runs before any host name is changed.
        super.doPostKsso(req, resp);
        try {
            // Removal runs before addition. A request that removes and adds the same host
            // therefore ends with that host present.
            String removeHostName = req.getParameter("removeHostName");
            // Blank or missing parameters are skipped, so one form post can carry either action or
            // both.
            if(StringUtils.isNotBlank(removeHostName)) {
                kerbConfManager.removeSecurityHeaderAllowedHostNames(removeHostName);
            }

            String addHostName = req.getParameter("addHostName");
            if(StringUtils.isNotBlank(addHostName)) {
                // Only the added name is trimmed; the removed name is passed on exactly as posted.
                kerbConfManager.addSecurityHeaderAllowedHostNames(addHostName.trim());
            }

            // A relative redirect sends the browser back to this page with a GET, so reloading the
            // result does not post the form again.
            resp.sendRedirect("allow-ajax-from-external");
        } catch (Exception e) {
            HttpUrlUtils.sendSaveError(resp, e);
            log.error("Problem saving settings", e);
        }
    }
}
