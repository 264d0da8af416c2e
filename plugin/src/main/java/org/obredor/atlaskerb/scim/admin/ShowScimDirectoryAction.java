/*
 * Shows the detail page of one SCIM directory, whose tenant id is the last segment of the request
 * path. When an internalId parameter is present, it instead reads that segment as a numeric
 * internal id and redirects to the matching tenant id, or to the provisioning overview if the id
 * is not numeric or not found. The page model combines the directory's config, the SCIM endpoint
 * URLs for its protocol version and the API server's enabled flag.
 */
package org.obredor.atlaskerb.scim.admin;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;
import com.valvotra.scim.ScimProviderKind;
import com.valvotra.scim.ScimVersion;

import io.vavr.control.Option;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.Map;

import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.apiserver.ApiServerConfManager;
import org.obredor.atlaskerb.apiserver.ApiServerConfigState;
import org.obredor.atlaskerb.scim.ScimConfManager;
import org.obredor.atlaskerb.scim.ScimDirectory;
import org.obredor.atlaskerb.scim.ScimTenantConfig;

public class ShowScimDirectoryAction extends RequireAdminServlet {
    private final ApplicationProperties applicationProperties;
    private final ApiServerConfManager apiServerConfManager;
    private final ScimConfManager scimConfManager;
    private final TemplateRenderer renderer;

    @Inject
    public ShowScimDirectoryAction(RequireAdminServletDependencyBucket bucket, ApiServerConfManager apiServerConfManager, ScimConfManager scimConfManager
    								) {
        super(bucket);
        applicationProperties = bucket.getApplicationProperties();
		renderer = bucket.getTemplateRenderer();
        this.apiServerConfManager = apiServerConfManager;
        this.scimConfManager = scimConfManager;
    }

    @Override
    protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        // The parameter's value is not read; its presence only switches the path's last segment to
        // be treated as an internal id.
        if (req.getParameter("internalId") != null) {
            // A path ending "/42?x" becomes "42", which parses and redirects to that directory's
            // tenant id, relative to the current path.
            String internalId = getId(req).replaceFirst("\\?.*$", ""); // remove query params
            try {
                long internalIdent = Long.parseLong(internalId);
                Option<ScimDirectory> tenantDirectory = scimConfManager.getScimDirectoryByInternalId(internalIdent);
                resp.sendRedirect(tenantDirectory.isDefined() ? tenantDirectory.get().getTenantId() : "../../provisioning/overview");

            } catch (NumberFormatException e) {
                resp.sendRedirect("../../provisioning/overview"); // not a numeric internal ID
            }
            return;
        }

        String tenantId = getId(req);

        // An unknown tenant id fails the request with a RuntimeException.
        ScimDirectory directory = scimConfManager.getScimDirectory(tenantId)
                .getOrElseThrow(() -> new RuntimeException("SCIM tenant not found: " + tenantId));

        Map<String, Object> model = newModel(req);

        renderPage(resp, model, directory);
    }

    private void renderPage(HttpServletResponseFacade resp, Map<String, Object> model, ScimDirectory directory) throws IOException {
        ApiServerConfigState apiServerConfig = apiServerConfManager.getConfig();

        String tenantId = directory.getTenantId();
        ScimTenantConfig config = directory.getConfig();
        // Same rule as the setup wizard: OKTA_V1 uses SCIM 1.1 and every other kind uses 2.0.
        ScimVersion version = (config.getKind() == ScimProviderKind.OKTA_V1) ? ScimVersion.V1_1 : ScimVersion.V2_0;

        model.put("topMenu", "connectors");
        model.put("menuItem", "showScimDirectory");
        model.put("displayName", applicationProperties.getDisplayName());
        model.put("currentScimDirectory", directory);
        model.put("tenantId", tenantId);
        model.put("tenantName", directory.getTenantName());
        model.put("kind", config.getKind());
        model.put("apiServerEnabled", apiServerConfig.isEnabled());
        model.put("scimBaseUrlEnabled", scimConfManager.isScimBaseUrlEndpointEnabled());
        model.put("apiServerUrl", scimConfManager.getApiServerEndpoint(tenantId, version));
        model.put("scimBaseUrl", scimConfManager.getBaseUrlEndpoint(tenantId, version));
        model.put("authMode", config.getScimAuthMethod().toString());
        resp.setContentType("text/html");
        renderer.render("templates/atlaskerb/scim/show-scim-directory.vm", model, resp.getWriter());
    }

    /**
     * Expects non-null path info. The text after the last slash is returned, and with no slash
     * lastIndexOf gives -1, so the whole string is returned.
     */
    private String getId(HttpServletRequestFacade req) {
        String p = req.getPathInfo();
        return p.substring(p.lastIndexOf("/") + 1);
    }

}
