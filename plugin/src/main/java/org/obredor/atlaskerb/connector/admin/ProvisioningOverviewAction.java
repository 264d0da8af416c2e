/*
 * Builds the provisioning overview page and handles its delete actions. A GET first reloads
 * connector and SCIM state. It then gathers the connectors, the Crowd sync information for each
 * one that has a matching Crowd directory, the stale Crowd directories, and the SCIM directories
 * with their stale internal directories and tenant configs. It also re-saves the stale tenant
 * configs, and then renders the page. A POST picks one delete operation from the "operation"
 * parameter and always redirects back to the overview.
 */
package org.obredor.atlaskerb.connector.admin;

import com.atlassian.crowd.embedded.api.DirectorySynchronisationInformation;
import com.atlassian.crowd.embedded.api.DirectoryType;
import com.atlassian.crowd.exception.DirectoryInstantiationException;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;
import com.valvotra.scim.ScimProviderKind;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.obredor.atlaskerb.DateTool;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.apiserver.ApiServerConfManager;
import org.obredor.atlaskerb.connector.ConnectorConfManager;
import org.obredor.atlaskerb.connector.model.Directory;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.scim.ScimConfManager;
import org.obredor.atlaskerb.wrapper.crowd.CrowdDirectoryWrapper;
import org.obredor.atlaskerb.wrapper.crowd.DirSyncInformationWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProvisioningOverviewAction extends RequireAdminServlet {
    private final TemplateRenderer renderer;
    private final ApplicationProperties applicationProperties;
    private final ConnectorConfManager connectorConfManager;
    private final HostApp hostApp;
    private final ApiServerConfManager apiServerConfManager;
    private final ScimConfManager scimConfManager;
    private final DirectoryManager directoryManager;
    private final Logger log = LoggerFactory.getLogger(ProvisioningOverviewAction.class);

    @Inject
    public ProvisioningOverviewAction(RequireAdminServletDependencyBucket bucket, ApiServerConfManager apiServerConfManager, ScimConfManager scimConfManager) {
        super(bucket);
        this.renderer = bucket.getTemplateRenderer();
        this.applicationProperties = bucket.getApplicationProperties();
        this.connectorConfManager = bucket.getConnectorConfManager();
        this.hostApp = bucket.getHostApp();
        this.apiServerConfManager = apiServerConfManager;
        this.scimConfManager = scimConfManager;
        // The directory manager is taken from the host app once, at construction, and reused on
        // every request.
        this.directoryManager = hostApp.getDirectoryManager();
    }

    protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        // Both managers reload their state before being read, so the page reflects what is
        // currently stored.
        connectorConfManager.readState();
        scimConfManager.readState();

        Map<String, Object> model = newModel(req);

        model.put("displayName", applicationProperties.getDisplayName());
        model.put("topMenu", "connectors");
        model.put("menuItem", "provisioningOverview");

        model.put("scimEnabled", scimConfManager.isScimEnabled());

        List<Directory> directories = connectorConfManager.getDirectories();

        model.put("directories", directories);
        // The connector types are copied into a new map before they go into the model.
        model.put("connectorTypes", new HashMap<>(connectorConfManager.getConnectorTypes()));
        model.put("scimTenantConfigKinds", Arrays.asList(ScimProviderKind.values()));

        // One finder is given to the template, and a separate instance is used in the loop below.
        model.put("directoryFinder", new CrowdDirectoryFinder(hostApp));

        Map<String, DirSyncInformationWrapper> dirsyncPerDirectory = new HashMap<>();
        CrowdDirectoryFinder crowdDirectoryFinder = new CrowdDirectoryFinder(hostApp);
        // Connectors with no matching Crowd directory get no entry. The same is true when the sync
        // lookup throws, which is logged, so the template must cope with missing keys.
        for (Directory d : directories) {
            com.atlassian.crowd.embedded.api.Directory cd = crowdDirectoryFinder.findDirectory(d.getId());
            if (cd != null) {
                try {
                    DirectorySynchronisationInformation directorySynchronisationInformation = directoryManager.getDirectorySynchronisationInformation(cd.getId());
                    dirsyncPerDirectory.put(d.getId(),  new DirSyncInformationWrapper(directorySynchronisationInformation));
                } catch (DirectoryInstantiationException | DirectoryNotFoundException e) {
                    log.error("Failed to get directory synchronisation information for directory {}", d.getId(), e);
                }
            }
        }

        model.put("dirSyncsPerDirectory", dirsyncPerDirectory);

        model.put("staleCrowdDirectories", findStaleCrowdDirectoriesForVelocity(directories));

        model.put("dateTool",new DateTool());

        // The SCIM results are turned into Java collections and copied into ArrayLists for the
        // template.
        model.put("scimDirectories", new ArrayList<>( scimConfManager.getScimDirectories().asJava()));

        model.put("staleInternalDirectories", new ArrayList<>(scimConfManager.findStaleInternalDirectoriesForVelocity().asJava()));

        model.put("staleTenantConfigs",new ArrayList<>( scimConfManager.findStaleTenantConfigs().asJava()));

        // The stale tenant configs are fetched a second time, and each one is saved back. The
        // model already holds its own copy of the earlier list, so the page shows them as stale.
        // If one save throws, the rest are skipped, the error is logged, and the page still
        // renders.
        try {
            scimConfManager.findStaleTenantConfigs().forEach(scimConfManager::saveOrUpdate);
        } catch (Exception e) {
            log.error("Error while recreating stale tenant configs",e);
        }

        resp.setContentType("text/html");
        renderer.render("templates/atlaskerb/connector/provisioning-overview.vm", model, resp.getWriter());

    }

    private List<com.atlassian.crowd.embedded.api.Directory> findStaleCrowdDirectories(List<Directory> connectors) {
        Set<String> connectorIds = new HashSet<>();
        for (Directory connector : connectors) {
            connectorIds.add(connector.getId());
        }

        String serverURL = apiServerConfManager.getCrowdServerUrl();

        List<com.atlassian.crowd.embedded.api.Directory> stales = new ArrayList<>();
        for (com.atlassian.crowd.embedded.api.Directory d : hostApp.getCrowdDirectoryService().findAllDirectories()) {
            if (d.getType() == DirectoryType.CROWD) {
                if (serverURL.equals(d.getAttributes().get("crowd.server.url"))) {
                    if (!connectorIds.contains(d.getAttributes().get("application.name"))) {
                        stales.add(d);
                    }
                }
            }
        }

        return stales;
    }

    /**
     * A directory counts as stale if it is a Crowd-type directory pointing at the configured Crowd
     * server URL whose "application.name" matches no connector id. For example, with connectors
     * "1" and "2", a directory at that URL named "3" is stale, while one at another URL is
     * ignored.
     */
    private List<CrowdDirectoryWrapper> findStaleCrowdDirectoriesForVelocity(List<Directory> connectors) {
        Set<String> connectorIds = new HashSet<>();
        for (Directory connector : connectors) {
            connectorIds.add(connector.getId());
        }

        String serverURL = apiServerConfManager.getCrowdServerUrl();

        List<CrowdDirectoryWrapper> stales = new ArrayList<>();
        for (com.atlassian.crowd.embedded.api.Directory d : hostApp.getCrowdDirectoryService().findAllDirectories()) {
            if (d.getType() == DirectoryType.CROWD) {
                if (serverURL.equals(d.getAttributes().get("crowd.server.url"))) {
                    if (!connectorIds.contains(d.getAttributes().get("application.name"))) {
                        stales.add(new CrowdDirectoryWrapper(d));
                    }
                }
            }
        }

        return stales;
    }


    @Override
    protected void doPostKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        // Any operation not listed below does nothing except redirect.
        String operation= req.getParameter("operation");

        switch (operation) {
            case "deleteConnector":
                String deleteConnector = req.getParameter("deleteConnector");
                connectorConfManager.deleteConnector(deleteConnector);
                break;
            case "removeStaleInternalDirectory":
                // A non-numeric directoryId makes Long.parseLong throw NumberFormatException
                // before anything is deleted.
                long id = Long.parseLong(req.getParameter("directoryId"));
                scimConfManager.deleteInternalDirectory(id);
                break;
            // Both operations remove the SCIM directory and the tenant config for the given
            // tenantId.
            case "removeStaleTenantConfiguration":
            case "removeScimDirectoryConfig":
                String tenantId = req.getParameter("tenantId");
                scimConfManager.deleteScimDirectoryAndTenantConfig(tenantId);
                break;
            default: break;
        }

        // Every handled POST ends with a redirect to the overview page.
        resp.sendRedirect("overview");
    }

    public static class DirsyncTool {
        private final DirectoryManager directoryManager;

        public DirsyncTool(DirectoryManager directoryManager) {
            this.directoryManager = directoryManager;
        }

        public DirectorySynchronisationInformation getDirsync(com.atlassian.crowd.embedded.api.Directory directory) throws DirectoryInstantiationException, DirectoryNotFoundException {
            return directoryManager.getDirectorySynchronisationInformation(directory.getId());
        }

    }
}
