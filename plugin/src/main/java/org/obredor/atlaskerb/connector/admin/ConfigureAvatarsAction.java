/*
 * Admin page for viewing and changing the avatar-fetch settings of one connector directory, chosen
 * by the "id" request parameter. GET renders the page only for directories whose kind is
 * "AZURE_AD" and sends 404 for anything else. POST reads the checkbox and frequency fields,
 * updates the directory, saves it through ConnectorConfManager, then renders the same page through
 * showPage. Dependencies come from the shared admin-servlet bucket.
 */
package org.obredor.atlaskerb.connector.admin;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.Map;

import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.connector.ConnectorConfManager;
import org.obredor.atlaskerb.connector.azure.AzureDirectory;
import org.obredor.atlaskerb.connector.model.Directory;
import org.obredor.atlaskerb.hostapp.HostApp;

public class ConfigureAvatarsAction extends RequireAdminServlet {

    private final ApplicationProperties applicationProperties;
    private final ConnectorConfManager connectorConfManager;
    private final TemplateRenderer renderer;
    private final HostApp hostApp;

    @Inject
    public ConfigureAvatarsAction(RequireAdminServletDependencyBucket bucket) {
        super(bucket);
        this.applicationProperties = bucket.getApplicationProperties();
        this.connectorConfManager = bucket.getConnectorConfManager();
        this.renderer = bucket.getTemplateRenderer();
        this.hostApp = bucket.getHostApp();
    }

    @Override
    protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        showPage(req, resp);
    }

    /**
     * Starts from the base model returned by newModel and adds avatar state, menu keys, the
     * connector type and the matching Crowd directory. The Crowd directory is null when no CROWD
     * directory has this id as its application name.
     */
    private void showPage(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        Map<String, Object> model = newModel(req);

        String id = req.getParameter("id");
        Directory dir = connectorConfManager.getDirectory(id);
        // The kind check protects the AzureDirectory cast on the next line. Both other kinds and
        // unknown ids get 404.
        if (dir != null && dir.getKind().equals("AZURE_AD")) {
            AzureDirectory azureDir = (AzureDirectory) dir;
            model.put("platformSupportsAvatars", hostApp.supportsAvatars(applicationProperties));
            model.put("currentConnector", azureDir);
            model.put("isAvatarFetchActive", azureDir.isAvatarFetchActive());
            model.put("avatarFetchFrequency", azureDir.getAvatarFetchFrequency());
            model.put("avatarLastFetchDate", azureDir.getAvatarLastFetchDate());
            model.put("topMenu", "connectors");
            model.put("menuItem", "configure-avatars");
            model.put("connectorType", connectorConfManager.getConnectorTypes().get(dir.getKind()));
            com.atlassian.crowd.embedded.api.Directory cwd = new CrowdDirectoryFinder(hostApp).findDirectory(id);
            model.put("crowdDirectory", cwd);
            model.put("displayName", applicationProperties.getDisplayName());

            resp.setContentType("text/html");
            renderer.render("templates/atlaskerb/connector/configure-avatars.vm", model, resp.getWriter());
        } else {
            resp.sendError(404);
        }
    }

    @Override
    protected void doPostKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        String id = req.getParameter("id");
        Directory directory = connectorConfManager.getDirectory(id);

        // An unticked checkbox sends no parameter at all, so the parameter being present is the
        // only thing that means enabled.
        boolean avatarFetchEnabled = req.getParameter("chk-avatar-fetch-enabled") != null;

        // -1 means no usable value. A missing field or non-numeric text such as "abc" leaves it at
        // -1.
        int syncFrequency = -1;
        if (req.getParameter("txt-sync-frequency") != null) {
            try {
                syncFrequency = Integer.parseInt(req.getParameter("txt-sync-frequency"));
            } catch (NumberFormatException ignored) {
                // Sync frequency is set to default -1
            }
        }

        if (directory == null) {
            resp.sendError(404);
        } else {
            // Only a parsed value other than -1 replaces the stored frequency; "30" sets 30. A
            // typed "-1" is treated like a missing field and leaves the stored value unchanged.
            if (syncFrequency != -1) {
                ((AzureDirectory) directory).setAvatarFetchFrequency(syncFrequency);
            }

            ((AzureDirectory) directory).setAvatarFetchActive(avatarFetchEnabled);
            // Saving happens before showPage, which looks the directory up again by id before it
            // renders.
            connectorConfManager.saveOrEdit(directory);

            // The POST response is the rendered page itself, not a redirect.
            showPage(req, resp);
        }
    }
}
