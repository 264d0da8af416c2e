/*
 * Admin page that lists the configured OAuth resource servers and lets an administrator add,
 * remove, or enable and disable them. GET and POST both end in renderPage, which reloads the
 * resource server state, maps each server through the config mapper to its UI representation and
 * renders a Velocity template with menu, icon and license data. POST first applies whichever of
 * the add, remove and toggle parameters are present, in that order, so one request can carry
 * several actions. Their outcomes reach the page only through the model and the reloaded state.
 */
package org.obredor.atlaskerb.resourceserver.servlet;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.PluginKey;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.resourceserver.config.ResourceServerConfManager;
import org.obredor.atlaskerb.resourceserver.config.model.OAuthResourceServer;
import org.obredor.atlaskerb.resourceserver.config.model.mapper.OAuthResourceServerConfigMapper;
import org.obredor.atlaskerb.saml.servlet.IdpsConfigServlet;
import org.obredor.atlaskerb.userlookup.UserLookupService;
import org.obredor.atlaskerb.wrapper.upm.PluginLicenseWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OAuthResourceServerOverviewServlet extends RequireAdminServlet {

    private final TemplateRenderer templateRenderer;
    private final KerbConfManager kerbConfManager;
    private final ResourceServerConfManager resourceServerConfManager;
    private final ApplicationProperties applicationProperties;
    private final UserLookupService userLookupService;
    private final OAuthResourceServerConfigMapper configMapper;

    private static final Logger log = LoggerFactory.getLogger(IdpsConfigServlet.class);

    @Inject
    public OAuthResourceServerOverviewServlet(RequireAdminServletDependencyBucket bucket) {
        // Every collaborator comes from the one bucket, which the superclass also receives.
        super(bucket);
        this.templateRenderer = bucket.getTemplateRenderer();
        this.kerbConfManager = bucket.getKerbConfManager();
        this.resourceServerConfManager = bucket.getResourceServerConfManager();
        this.applicationProperties = bucket.getApplicationProperties();
        this.userLookupService = bucket.getUserLookupService();
        this.configMapper = bucket.getResourceServerConfigMapper();
    }

    /**
     * Builds a fresh model from the request and renders it without changing any configuration.
     */
    protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        resp.setContentType("text/html");
        Map<String, Object> model = newModel(req);
        renderPage(req,resp,model);
    }

    private Map<Long, Directory> directoryById(List<Directory> activeUserDirectories) {
        Map<Long, Directory> directories = new HashMap<>();
        for (Directory directory : activeUserDirectories) {
            directories.put(directory.getId(), directory);
        }
        return directories;
    }

    /**
     * The three parameter checks are independent, and each is triggered by the parameter's
     * presence. A request carrying several of them runs add, then remove, then toggle, and the
     * page is rendered once at the end.
     */
    @Override
    protected void doPostKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        Map<String, Object> model = newModel(req);
        String addResourceServer = req.getParameter("addResourceServer");
        if(addResourceServer != null) {
            // A new server gets the next id from the manager plus fixed defaults: generic kind,
            // username lookup, no transform and a placeholder name. Every other field keeps the
            // Builder's default.
            var newServer = new OAuthResourceServer.Builder()
                    .setId(resourceServerConfManager.nextId())
                    .setKind(IdpConfiguration.Kind.GENERIC)
                    .setUserLookupAttribute(IdpConfiguration.UserLookupAttribute.USERNAME)
                    .setUserLookupTransform(IdpConfiguration.UserLookupTransform.NONE)
                    .setName("New OAuth Resource Server")
                    .build();
            resourceServerConfManager.addOAuthResourceServerConfiguration(newServer);
        }
        String removeResourceServer = req.getParameter("removeResourceServer");
        if(removeResourceServer != null) {
            // The manager returns true on success, so the flag stored in the model is inverted:
            // true means the removal failed and the template can report it.
            boolean didRemoveIdentityProviderFail = !resourceServerConfManager.removeOAuthResourceServerConfiguration(removeResourceServer);
            model.put("removeIdentityProviderFailed", didRemoveIdentityProviderFail);
        }

        String toggleEnabledId = req.getParameter("toggle-enabled-resource-server");
        if(toggleEnabledId != null) {
            // The id must name an existing server. The builder copy from OAuthResourceServer.of
            // keeps every field and flips only enabled, so an enabled server is saved back
            // disabled and vice versa.
            OAuthResourceServer existing = resourceServerConfManager.getResourceServerConfigById(toggleEnabledId);
            OAuthResourceServer.Builder updatedBuilder = OAuthResourceServer.of(existing)
                    .setEnabled(!existing.isEnabled());
            resourceServerConfManager.updateOAuthResourceServerConfiguration(updatedBuilder.build());
        }
        renderPage(req, resp, model);
    }

    private void renderPage(HttpServletRequestFacade req, HttpServletResponseFacade resp, Map<String, Object> model) throws IOException{
        resp.setContentType("text/html");
        // State is re-read before listing, so changes made by doPostKsso in the same request
        // appear on the rendered page.
        this.resourceServerConfManager.readState();
        model.put("menuItem", "resource-server-overview");
        model.put("topMenu","oauth-resource-server");
        model.put("providerKinds", IdpConfiguration.Kind.values());
        // Each server goes from domain object to DTO to UI representation, so the template sees
        // only the UI form.
        model.put("resourceServers", this.resourceServerConfManager.getResourceServers()
                .stream()
                .map(configMapper::fromJavaConfigToUiRepresentation)
                .collect(Collectors.toList()));
        model.put("displayName", applicationProperties.getDisplayName());
        // Static SVG images come from the plugin's download resources under its full plugin key,
        // while provider icons come from a servlet path under the key's base part.
        model.put("baseBackupUrl", req.getContextPath() + "/download/resources/" + kerbConfManager.getLicenseManager().getPluginKey() + "/images/svg/");
        model.put("baseIconUrl", req.getContextPath() + "/plugins/servlet/" + PluginKey.getPluginKeyBasepart() + "/providers/");
        // The license entry is added only when the license manager holds a value, so the template
        // must cope with a missing "license" key.
        if(kerbConfManager.getLicenseManager().getLicense().isDefined()) {
            model.put("license", new PluginLicenseWrapper((PluginLicense) kerbConfManager.getLicenseManager().getLicense().get()));
        }
        // Output is written to the response writer, which is why the content type is set at the
        // top of this method.
        templateRenderer.render("templates/oauth-resource-server/resource-server-overview.vm", model, resp.getWriter());
    }
}
