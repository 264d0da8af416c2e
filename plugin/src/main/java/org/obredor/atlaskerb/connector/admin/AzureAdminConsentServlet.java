/*
 * Serves the HTML page for an admin-consent step by rendering one fixed template. The template
 * gets the plugin key and a web-resource key built from it. The response is marked private and not
 * cacheable.
 */
package org.obredor.atlaskerb.connector.admin;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.obtetro.servlet.http.HttpServletFacade;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.obredor.atlaskerb.PluginKey;

public class AzureAdminConsentServlet extends HttpServletFacade {

    private final TemplateRenderer renderer;

    @Inject
    public AzureAdminConsentServlet(@ComponentImport TemplateRenderer renderer) {
        this.renderer = renderer;
    }

    @Override
    protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        // Stops browsers and shared caches from reusing a previously rendered copy of the page.
        resp.setHeader("Cache-Control", "private, max-age=0, no-cache");
        resp.setContentType("text/html");
        Map<String, Object> model = new HashMap<>();
        String pluginKey = PluginKey.getPluginKey();
        model.put("pluginKey", pluginKey);
        // The resource key is the plugin key and "entrypoint-atlaskerb" joined by a colon; for
        // plugin key "abc" the template receives "abc:entrypoint-atlaskerb" as pluginResource.
        model.put("pluginResource", pluginKey + ":entrypoint-atlaskerb");
        renderer.render("templates/atlaskerb/connector/azure/azure-admin-consent.vm", model, resp.getWriter());
    }
}
