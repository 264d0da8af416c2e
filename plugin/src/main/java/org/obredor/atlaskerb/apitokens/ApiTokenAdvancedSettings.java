/*
 * Serves an admin page for the additional bearer key setting. A GET renders the current value. A
 * POST first runs the base class's POST handling, then normalizes a submitted key, stores it in
 * KerbConfManager and renders the same page again, so the response already shows the saved value.
 * Both paths share buildModelAndRenderTemplate.
 */
package org.obredor.atlaskerb.apitokens;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.user.UserManager;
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
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.upgrade.KssoUpgradeManager;
import org.obredor.atlaskerb.userlookup.UserLookupService;

public class ApiTokenAdvancedSettings extends RequireAdminServlet {

    private final TemplateRenderer renderer;
    private final ApplicationProperties applicationProperties;
    private final UserManager userManager;
    private final ApiTokenService apiTokenService;
    private final KerbConfManager kerbConfManager;
    private final HostApp hostApp;
    private final UserLookupService userLookupService;
    private final KssoUpgradeManager kssoUpgradeManager;
    public static final String AUTHORIZATION_KEY = "ksso-token";

    @Inject
    public ApiTokenAdvancedSettings(RequireAdminServletDependencyBucket bucket, ApiTokenService apiTokenService) {
        super(bucket);
        this.userManager = bucket.getUserManager();
        this.renderer = bucket.getTemplateRenderer();
        this.applicationProperties = bucket.getApplicationProperties();
        this.apiTokenService = apiTokenService;
        this.kerbConfManager = bucket.getKerbConfManager();
        this.hostApp = bucket.getHostApp();
        this.userLookupService = bucket.getUserLookupService();
        this.kssoUpgradeManager = bucket.getKssoUpgradeManager();
    }

    @Override
    protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        buildModelAndRenderTemplate(req, resp);
    }

    @Override
    protected void doPostKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        super.doPostKsso(req,resp);
        String additionalBearerKey = req.getParameter("additional-bearer-key");
        // A missing parameter leaves the stored key unchanged, but an empty or all-blank one is
        // stored as the empty string after trimming.
        if (additionalBearerKey != null) {
            additionalBearerKey = StringUtils.trim(additionalBearerKey);
            // Each space becomes a hyphen, one for one: " my key " gives "my-key" and "a  b" gives
            // "a--b".
            additionalBearerKey = StringUtils.replace(additionalBearerKey, " ", "-");
            kerbConfManager.setAdditionalBearerKey(additionalBearerKey);
        }

        // Renders directly instead of redirecting, so refreshing the result page resubmits the
        // form.
        buildModelAndRenderTemplate(req, resp);
    }

    private void buildModelAndRenderTemplate(HttpServletRequestFacade req, HttpServletResponseFacade resp)
            throws IOException {
        Map<String, Object> model = buildModel(req);
        resp.setContentType("text/html");
        renderer.render("templates/atlaskerb/api-tokens-advanced-settings.vm", model, resp.getWriter());
    }

    /**
     * Page model: base keys from newModel plus menu position, display name and the stored key
     * under "additional-bearer-key", the same name the form posts.
     */
    private Map<String, Object> buildModel(HttpServletRequestFacade req) {
        Map<String, Object> model = newModel(req);
        model.put("topMenu", "api-tokens");
        model.put("menuItem", "api-tokens-advanced-settings");

        model.put("displayName", applicationProperties.getDisplayName());
        model.put("additional-bearer-key", kerbConfManager.getAdditionalBearerKey());


        return model;
    }

}
