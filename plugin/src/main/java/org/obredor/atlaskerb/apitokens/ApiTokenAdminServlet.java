/*
 * Renders the API token administration page for GET requests. buildModel adds the menu keys, the
 * display name, the duration choices from ApiTokenUtil.DatePair and whether API tokens are
 * enabled, and the result goes through the api-tokens-admin template.
 */
package org.obredor.atlaskerb.apitokens;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.Map;

import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;

public class ApiTokenAdminServlet extends RequireAdminServlet {

    private final TemplateRenderer renderer;
    private final ApplicationProperties applicationProperties;
    private final KerbConfManager kerbConfManager;

    @Inject
    public ApiTokenAdminServlet(RequireAdminServletDependencyBucket bucket) {
        super(bucket);

        this.renderer = bucket.getTemplateRenderer();
        this.applicationProperties = bucket.getApplicationProperties();
        this.kerbConfManager = bucket.getKerbConfManager();
    }


    @Override
    protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        Map<String, Object> model = buildModel(req);
        resp.setContentType("text/html");
        renderer.render("templates/atlaskerb/api-tokens-admin.vm", model, resp.getWriter());
    }

    /**
     * Starts from the base model returned by newModel and adds only this page's keys; "topMenu"
     * and "menuItem" name this page's place in the admin menu.
     */
    private Map<String, Object> buildModel(HttpServletRequestFacade req) {
        Map<String, Object> model = newModel(req);
        model.put("topMenu", "api-tokens");
        model.put("menuItem", "api-tokens");
        model.put("displayName", applicationProperties.getDisplayName());
        model.put("durationOptions", ApiTokenUtil.DatePair.getDurationOptions());
        // Read from KerbConfManager on each request; nothing is cached here.
        model.put("isApiTokensEnabled",this.kerbConfManager.isApiTokensEnabled());

        return model;
    }
}
